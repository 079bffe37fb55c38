/*
 * Completion handler that only checks the session: it fails with code 1 when not authenticated and
 * otherwise marks the task running. It also holds two 16.16 fixed-point helpers.
 */
package app.network.social;

import app.task.CompletionHandler;
import app.task.Task;

public final class SyncLeaderboardsAction implements CompletionHandler
{
      public SyncLeaderboardsAction ()
      {
      }

      public SyncLeaderboardsAction (final LeaderboardProvider client_)
      {
            client = client_;
      }

      /**
       * Multiplies in 64 bits and then shifts: 1.5 (98304) times 2.0 (131072) gives 196608, which
       * is 3.0.
       */
      public static int multiplyFixed (final int a, final int b)
      {
            return (int) (((long) a * (long) b) >> 16);
      }

      /**
       * A zero divisor returns Integer.MAX_VALUE instead of throwing.
       */
      public static int divideFixed (final int a, final int b)
      {
            return b == 0 ? Integer.MAX_VALUE : (int) (((long) a << 16) / b);
      }

      @Override
      public final void onFinished (final Task task_)
      {
            if (client.session.isAuthenticated () == false)
            {
                  task_.setResult (1, "Could not sync leaderboards.");
                  return;
            }

            task_.markRunning ();
      }

      private LeaderboardProvider client;
}
