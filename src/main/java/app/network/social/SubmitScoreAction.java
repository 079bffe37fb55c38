/*
 * Completion handler that reports one score to the server. It checks the session, finds the
 * leaderboard's position in LeaderboardConfig.leaderboardIds and takes the server id at that
 * position. It then runs a report request from ServiceFactory.server, passing that request's
 * failure up or marking the outer task running.
 */
package app.network.social;

import app.facebook.ServiceFactory;
import app.facebook.LeaderboardConfig;
import app.task.CompletionHandler;
import app.task.Task;

public final class SubmitScoreAction implements CompletionHandler
{
      public SubmitScoreAction ()
      {
      }

      public SubmitScoreAction (final LeaderboardProvider client_, final String leaderboardId_, final long value_)
      {
            client = client_;
            leaderboardId = leaderboardId_;
            score = value_;
      }

      @Override
      public final void onFinished (final Task task_)
      {
            if (client.session.isAuthenticated () == false)
            {
                  task_.setResult (1, "Could not report score.");
                  return;
            }

            /* Find the internal index of the leaderboard and map it to the 
             * server leaderboard id. 
             */
            int index = -1;

            // A null or unknown id leaves index at -1, which yields result 5.
            if (leaderboardId != null)
            {
                  for (int i = 0; i < LeaderboardProvider.osaoLeaderboardIds.length; i++)
                  {
                        if (leaderboardId.equals (LeaderboardConfig.leaderboardIds [i]) == true)
                        {
                              index = i;
                              break;
                        }
                  }
            }

            if (index < 0)
            {
                  task_.setResult (5, "Invalid leaderboard ID.");
                  return;
            }

            final int serverLeaderboardId = LeaderboardProvider.osaoLeaderboardIds [index];
            
            // The long score is narrowed with (int), which keeps only its low 32 bits, because the
            // report request takes an int.
            final Task task = ServiceFactory.server.newReportScoreRequest (client.session.getUserId (), (int) score, serverLeaderboardId);
            task.finish ();
            
            // A nested task that is not running after finish() passes its code and message up
            // unchanged.
            if (task.isRunning () == false)
            {
                  task_.setResult (task.getResult (), task.getMessage ());
                  return;
            }

            task_.markRunning ();
      }

      private String leaderboardId;
      private long score;

      private LeaderboardProvider client;
}
