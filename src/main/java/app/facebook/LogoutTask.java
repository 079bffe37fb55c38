package app.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import app.task.CompletionHandler;
import app.task.Task;
import dk.progressivemedia.android.PMActivity;

/**
 * 
 * Completion handler for logging out.
 *
 */
final class LogoutTask implements CompletionHandler
{
    /** Reference to the facebook service. Used in conjunction with setCompletionHandler. */
    private FacebookService session;

    /** Constructs a FB session logout handler and stores the reference to the service. */
    LogoutTask(FacebookService s) {
        session = s;
    }

    /** Logout implementation. */
    @Override
    public final void onFinished(Task task)
    {   
        // Try to clear cached session data ...
        try
        {
            // Both calls and all later steps sit in one try, so a failure in any of them skips the
            // remaining cleanup steps.
            FacebookService.access$000(session);
            FacebookService.access$200(session);
        
            // Remove the session data from storage
            SharedPreferences prefs = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
            Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            
            // Log out of the facebook SDK
            session.facebook.logout(PMActivity.instance);
        }
        catch (Exception err) {} // just ignore

        // Reached whether or not the cleanup threw, so a logout attempt always lets the task
        // continue.
        task.markRunning();
    }
}
