/*
 * Runs one leaderboard query inside the caller's remote call. It picks a score service, runs that
 * service's loadScores call to completion, and then either copies its result into the parent or
 * passes on its error code and message.
 */
package app.social.facebook;

import app.social.task.PendingResult;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;

/**
 * Loads a leaderboard from the last service that supports scores
 * and stores the result in the parent {@code PendingResult}.
 * The range is always entries 0 to 50.
 */
public final class LeaderboardTask implements RemoteCallback
{
    private String leaderboardId;     // target leaderboard
    private int    rangeLength;       // number of entries
    private int    rangeStart;        // first entry
    private boolean global;           // flag passed on to loadScores
    
    private Services[] services;

    public LeaderboardTask()
    {
        
    }

    public LeaderboardTask(Services[] services, String leaderboardId, int rangeStart, int rangeLength, boolean social)
    {
        this.leaderboardId = leaderboardId;
        this.services = services;
        this.rangeStart = rangeStart;
        this.rangeLength = rangeLength;
        this.global = social;
    }

    @Override
    public final void execute(RemoteCall parent)
    {
        Services scoreService = null;
        // There is no break, so a later service with scores replaces an earlier one. With two such
        // services the second is chosen, and only its login is checked, even if only the first is
        // logged in.
        for(int i = 0; i < services.length; i++)
        {
            if (services[i].scores != null)
            {
                scoreService = services[i];
            }
        }
        if (scoreService == null)
        {
            parent.fail(5, "Cannot get leaderboard because no leaderboard service exists.");
        }
        else if (!scoreService.session.isLoggedIn()) 
        {
            parent.fail(1, "Cannot get leaderboard because no leaderboard service is not authenticated.");
        } 
        else 
        {
            PendingResult call = scoreService.scores.loadScores(leaderboardId, rangeStart, rangeLength, global);
            call.run();
            if (!call.isSuccess()) 
            {
                parent.fail(call.getErrorCode(), call.getErrorMessage());
            } 
            else
            {
                // The cast holds only when the parent is a PendingResult, as loadLeaderboard
                // creates. The result is stored before complete() is called.
                PendingResult load = (PendingResult) parent;
                load.setResult(call.getResult());
                parent.complete();
            }
        }
    }
}
