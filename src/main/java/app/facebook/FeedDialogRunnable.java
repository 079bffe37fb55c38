package app.facebook;

import android.os.Bundle;

import app.task.Task;
import dk.progressivemedia.android.PMActivity;

/**
 * 
 * Run method launches the facebook feed post dialog. 
 *
 */
final class FeedDialogRunnable implements Runnable
{
    /** The feed post task holding the story data. */
    private FeedPostTask post;
    /**
     * Kept so the dialog listener can report to the same task.
     */
    final Task task;
    
    FeedDialogRunnable(FeedPostTask t, Task tk) {
        post = t;
        task = tk;
    }
    
    @Override
    public final void run()
    {
        // Runs on the UI thread. All four story fields are passed exactly as given, including
        // null.
        Bundle params = new Bundle();
        params.putString("link", post.link);
        params.putString("name", post.name);
        params.putString("caption", post.caption);
        params.putString("picture", post.picture);
        post.service.session.facebook.dialog(PMActivity.instance, "feed", params, new FeedDialogListener(this));
    }
}
