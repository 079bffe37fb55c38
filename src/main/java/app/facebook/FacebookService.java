/*
 * Adapts a FacebookSession to the GameService and ProfileSource interfaces. Each request method
 * returns a new task bound to the shared session queue, with a login, logout, resume or friends
 * handler that acts on this service. userName and userId are package-visible because the login and
 * resume handlers fill them in after a successful "me" request. A non-null userId is what makes
 * the service count as authenticated.
 */
package app.facebook;

import app.facebook.sdk.FacebookInit;
import app.facebook.sdk.FacebookSession;
import app.task.ArgsTask;
import app.task.Task;
import app.task.TaskQueue;

public final class FacebookService implements GameService, ProfileSource {

    String userName;
    String userId;

    /**
     * Every task created here is dispatched through this one queue.
     */
    public TaskQueue session = new TaskQueue();
    public FacebookSession facebook = new FacebookSession("YOUR_FACEBOOK_APP_ID");

    public FacebookService() {
        new FacebookInit((byte) 0);
    }

    @Override
    public final Task createLoginRequest() {
        Task task = new Task();

        task.setDispatcher(this.session);
        task.setCompletionHandler(new LoginStarter(this));

        return task;
    }

    @Override
    public final Task createLogoutRequest() {
        Task task = new Task();

        task.setDispatcher(this.session);
        task.setCompletionHandler(new LogoutTask(this));

        return task;
    }

    @Override
    public final Task createResumeRequest() {
        Task task = new Task();

        task.setDispatcher(this.session);
        task.setCompletionHandler(new SessionResumer(this));

        return task;
    }

    @Override
    public final boolean isAuthenticated() {
        return this.userId != null;
    }

    @Override
    public final String getUserId() {
        return this.userId;
    }

    @Override
    public final String getUserName() {
        return this.userName;
    }

    @Override
    public final ArgsTask createFriendsRequest() {
        ArgsTask task = new ArgsTask();

        task.setDispatcher(this.session);
        task.setCompletionHandler(new FriendsTask(this));

        return task;
    }

}
