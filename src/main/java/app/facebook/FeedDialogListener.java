package app.facebook;

import android.os.Bundle;

import app.facebook.sdk.DialogError;
import app.facebook.sdk.DialogListener;
import app.facebook.sdk.FacebookError;

/**
 * 
 * Listener class reporting the feed dialog result to the task.
 *
 */
final class FeedDialogListener implements DialogListener
{
    /** The runnable class creating an instance of this listener. Used for accessing the Task object for reporting results. */
    private FeedDialogRunnable runner;
    
    /** 
     * Constructor with a reference to the runnable that references 
     * the task for reporting the result.
     */
    FeedDialogListener(FeedDialogRunnable r) {
        runner = r;
    }

    /** Request has been successful. */
    @Override
    public final void onComplete(Bundle values)
    {
        // The returned values are not inspected. Any completed dialog counts as success.
        values.toString();
        runner.task.markRunning();
    }

    /** User has cancelled the request. */
    @Override
    public final void onCancel()
    {
        // Result codes: 3 for a user cancel and 0 for either kind of error, so callers can tell a
        // cancel from a failure.
        String error = "User Cancelled!";
        runner.task.setResult(3, error);
    }

    /** Request has failed with a facebook error. */
    @Override
    public final void onFacebookError(FacebookError e)
    {
        String error = "Facebook error: " + e;
        runner.task.setResult(0, error);
    }

    /** Request has failed with a dialog error. */
    @Override
    public final void onError(DialogError e)
    {
        String error = "Dialog error: " + e;
        runner.task.setResult(0, error);
    }
}
