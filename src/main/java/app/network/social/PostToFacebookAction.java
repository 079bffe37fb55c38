/*
 * Completion handler that posts a feed entry through the current GameServices publisher. It posts
 * only when both the local session and the services' own service report authentication, then
 * passes the outcome of the publisher's task on to the outer task.
 */
package app.network.social;

import app.facebook.GameServices;
import app.facebook.ServiceHolder;
import app.task.CompletionHandler;
import app.task.Task;

public final class PostToFacebookAction implements CompletionHandler
{
      public PostToFacebookAction ()
      {
      }

      public PostToFacebookAction (final FacebookPostProvider client_, final String message_, final String link_, final String name_, final String caption_)
      {
            client = client_;
            message = message_;
            link = link_;
            name = name_;
            caption = caption_;
      }

      @Override
      public final void onFinished (final Task task_)
      {
            final GameServices services = ServiceHolder.getCurrent ();

            // Both checks report the same code and message, so a caller cannot tell which side was
            // not signed in.
            if (client.session.isAuthenticated () == false)
            {
                  task_.setResult (1, "Could not post to facebook.");
                  return;
            }
            else if (services.service.isAuthenticated () == false)
            {
                  task_.setResult (1, "Could not post to facebook.");
                  return;
            }

            final Task task = services.publisher.publishFeed (message, link, name, caption);
            // A publish task that is not running after finish() has its result and message copied;
            // otherwise the outer task is marked running.
            task.finish ();

            if (task.isRunning () == false)
            {
                  task_.setResult (task.getResult (), task.getMessage ());
                  return;
            }

            task_.markRunning ();
      }

      private String message;
      private String link;
      private String name;
      private String caption;

      private FacebookPostProvider client;
}
