/*
 * Login handler that hands the authorization dialog to the UI thread, then calls awaitStarted() on
 * the task that LoginListener later completes.
 */
package app.facebook;

import app.task.CompletionHandler;
import app.task.Task;
import dk.progressivemedia.android.PMActivity;

final class LoginStarter implements CompletionHandler {

    final FacebookService service;

    LoginStarter(FacebookService service) {
        this.service = service;
    }

    @Override public final void onFinished(Task task) {
        PMActivity.instance.runOnUiThread(new LoginRunnable(this, task));
        task.awaitStarted();
    }

}
