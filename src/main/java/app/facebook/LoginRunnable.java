/*
 * Posted to the UI thread by LoginStarter. It starts authorization with the "publish_stream"
 * permission, and LoginListener reports the result on response.
 */
package app.facebook;

import app.task.Task;
import dk.progressivemedia.android.PMActivity;

final class LoginRunnable implements Runnable {

    final LoginStarter starter;
    final Task response;

    LoginRunnable(LoginStarter starter, Task response) {
        this.starter = starter;
        this.response = response;
    }

    @Override public final void run() {
        final String[] permissions = new String[] { "publish_stream" };
        this.starter.service.facebook.authorize(PMActivity.instance,
                permissions, new LoginListener(this));
    }

}
