package app.network.social;

import app.facebook.GameService;
import app.task.Task;
import app.task.TaskQueue;

/**
 * Keeps the game server token and whether one is held, and builds the login, resume and logout
 * tasks on its own queue with AuthenticateTask, RefreshTask and SessionStoreTask as handlers.
 * Those handlers call setToken and clear to change the state.
 */
public final class SessionState implements GameService {
   private boolean authenticated;
   private String token;
   public TaskQueue queue = new TaskQueue();

   @Override
   public final boolean isAuthenticated() {
      return this.authenticated;
   }

   @Override
   public Task createLogoutRequest() {
      Task task;
      (task = new Task()).setDispatcher(this.queue);
      task.setCompletionHandler(new SessionStoreTask(this));
      return task;
   }

   @Override
   public Task createLoginRequest() {
      Task task;
      (task = new Task()).setDispatcher(this.queue);
      task.setCompletionHandler(new AuthenticateTask(this));
      return task;
   }

   /**
    * Any token, even null, marks the session authenticated.
    */
   public final void setToken(String token) {
      this.authenticated = true;
      this.token = token;
   }

   @Override
   public final Task createResumeRequest() {
      Task task;
      (task = new Task()).setDispatcher(this.queue);
      task.setCompletionHandler(new RefreshTask(this));
      return task;
   }

   @Override
   public final String getUserId() {
      // User id and user name are both the token while authenticated, and null otherwise.
      return this.authenticated ? this.token : null;
   }

   @Override
   public final String getUserName() {
      return this.authenticated ? this.token : null;
   }

   public final void clear() {
      this.authenticated = false;
      this.token = null;
   }
}
