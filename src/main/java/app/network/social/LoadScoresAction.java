/*
 * Completion handler that loads one page of leaderboard scores from the server and converts them
 * for the caller. When run, it checks the session and maps the caller's leaderboard id to a server
 * id by its position in LeaderboardConfig. It then runs a leaderboard request from
 * ServiceFactory.server and turns each returned entry into a UserScoreEntry, stored as the outer
 * task's args.
 */
package app.network.social;

import app.facebook.Friend;
import app.facebook.LeaderboardConfig;
import app.facebook.ServiceFactory;
import app.facebook.UserScoreEntry;
import app.facebook.Score;
import app.task.ArgsTask;
import app.task.CompletionHandler;
import app.task.Task;

public final class LoadScoresAction implements CompletionHandler
{
      public LoadScoresAction ()
      {
      }

      public LoadScoresAction (final LeaderboardProvider client_, final String leaderboardId_, final int index_, final int count_, final boolean isSocial_)
      {
            leaderboardId = leaderboardId_;
            client = client_;
            startRank = index_;
            rangeSize = count_;
            friendsOnly = isSocial_;
      }

      @Override
      public final void onFinished (final Task task_)
      {
            // Each failure path sets a result code and message and returns without marking the
            // task running.
            if (client.session.isAuthenticated () == false)
            {
                  task_.setResult (1, "Could not report score, the player was not authenticated.");
                  return;
            }

            /* Find the internal index of the leaderboard and map it to the 
             * server leaderboard id. 
             */
            int index = -1;

            // A null id skips the search, leaving index at -1 so the invalid-id result is
            // reported.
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

            // The same index picks the server id here and the sort direction of each Score below.
            final int serverLeaderboardId = LeaderboardProvider.osaoLeaderboardIds [index];
            final int isSocial = friendsOnly == true ? 1 : 0;

            // Both ranks are shifted by one: startRank 0 with rangeSize 10 requests start 1 and
            // end 11.
            final ArgsTask task = ServiceFactory.server.newLeaderboardRequest (client.session.getUserId (),
                        serverLeaderboardId, startRank + 1, startRank + rangeSize + 1, isSocial);
            // The nested state is read right after finish(); a task not running at that point has
            // its result and message copied to the outer task.
            task.finish ();

            if (task.isRunning () == false)
            {
                  task_.setResult (task.getResult (), task.getMessage ());
                  return;
            }

            /* Map each entry to a Friend and Score object. */
            final EffectConstants [] entries = (EffectConstants []) task.getArgs ();
            final UserScoreEntry [] scores = new UserScoreEntry [entries.length];

            // An empty reply yields an empty array and still counts as success.
            for (int i = 0; i < entries.length; i++)
            {
                  final Friend friend = new Friend (entries [i].playerId, entries [i].userName, 0);
                  final Score score = new Score (leaderboardId, LeaderboardConfig.leaderboardAscending [index]);
                  score.setValue (entries [i].score);

                  scores [i] = new UserScoreEntry (friend, score);
            }

            ((ArgsTask) task_).setArgs (scores);
            // The outer task must be an ArgsTask, since the scores were stored through that cast
            // just above; marking it running is the success path.
            task_.markRunning ();
      }

      private int startRank;
      private String leaderboardId;
      private int rangeSize;
      private boolean friendsOnly;

      private LeaderboardProvider client;  
}
