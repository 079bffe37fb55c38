package app.facebook;

import app.task.CompletionHandler;
import app.task.Task;
import dk.progressivemedia.android.PMActivity;

/**
 * 
 * Completion handler for publishing a story to the player's feed.
 *
 */
final class FeedPostTask implements CompletionHandler
{
    /** Reference to the module instance. Used in conjunction with setCompletionHandler. */
    final FacebookService2 service;

    /** The link to be posted to the players feed. */
    final String link;
    
    /** The name of the link. */
    final String name;
    
    /** The caption of the link. */
    final String caption;
    
    /** The URL of a picture for the link. */
    final String picture;
    
    /**
     * Feed post task constructor.
     * 
     * @param s Module reference.
     * @param lnk Link to share.
     * @param lnkname Name of the link.
     * @param lnkcaption Caption of the link.
     * @param lnkpicture URL of the link picture.
     */
    FeedPostTask(FacebookService2 s, String lnk, String lnkname, String lnkcaption, String lnkpicture)
    {
        service = s;
        link     = lnk; 
        name     = lnkname; 
        caption  = lnkcaption; 
        picture  = lnkpicture;
    }
    
    @Override
    public final void onFinished(Task task)
    {       
        // Login is checked when the handler runs, not when publishFeed built the task. A logout in
        // between yields result code 1.
        if (!service.session.isLoggedIn())
            task.setResult(1, "Unable to publish, facebook not logged in!");
        else {
            // The dialog must be shown on the Android UI thread. This handler then waits on the
            // task that FeedDialogListener completes with the user's answer.
            PMActivity.instance.runOnUiThread(new FeedDialogRunnable(this, task));
            task.awaitStarted();
        }
    }
}
