/*
 * Restores a signed-in session: it resumes the platform login when needed, exchanges the platform
 * identity for a server token stored in the SessionState, and reports success with markRunning or
 * failure with code 1. It matches the sign-in handler in AuthenticateTask except that it resumes
 * instead of starting a new login.
 */
package app.network.social;

import app.facebook.GameService;
import app.facebook.GameServices;
import app.facebook.ServiceFactory;
import app.facebook.ServiceHolder;
import app.task.CompletionHandler;
import app.task.NameTask;
import app.task.Task;

public final class RefreshTask implements CompletionHandler {
   private SessionState session;

   public RefreshTask() {
   }

   public RefreshTask(SessionState session) {
      this.session = session;
   }

   @Override
   public final void onFinished(Task task) {
      GameServices services = ServiceHolder.getCurrent();
      if(services != null) {
         GameService service = services.service;
         if(!service.isAuthenticated()) {
            service.createResumeRequest().finish();
         }

         if(service.isAuthenticated()) {
            NameTask request = ServiceFactory.server.newSignInRequest(1, service.getUserId(), service.getUserName(), this.session.getUserId());
            request.finish();
            if(request.isRunning() && request.getName() != null && !request.getName().equals("")) {
               this.session.setToken(request.getName());
            }
         }
      }

      // A token stored earlier also counts as success.
      if(this.session.isAuthenticated()) {
         task.markRunning();
      } else {
         task.setResult(1, "Unable to authenticate.");
      }
   }
}
