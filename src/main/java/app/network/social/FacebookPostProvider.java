/*
 * Builds a posting task and reports whether posting can happen now. publishFeed only wires a Task
 * to the session's dispatcher and a PostToFacebookAction carrying this provider and the post
 * fields, so nothing is sent until that task runs.
 */
package app.network.social;

import app.facebook.GameServices;
import app.facebook.PublishApi;
import app.facebook.ServiceHolder;
import app.task.Task;

public final class FacebookPostProvider implements PublishApi 
{
      public FacebookPostProvider ()
      {
      }

      public FacebookPostProvider (final SessionState session_)
      {
            session = session_;
      }

      @Override
      public final Task publishFeed (final String message_, final String link_, final String name_, final String caption_)
      {
            final Task task = new Task ();
            task.setDispatcher (session.dispatcher);
            task.setCompletionHandler (new PostToFacebookAction (this, message_, link_, name_, caption_));

            return task;
      }

      @Override
      public final boolean isLoggedIn ()
      {
            final GameServices services = ServiceHolder.getCurrent ();
            // The && order reads publisher only after services is known to be non-null, so having
            // no current holder yields false instead of an exception.
            return session.isAuthenticated () == true && services != null 
                        && services.publisher.isLoggedIn () == true;
      }

      public SessionState session;
}
