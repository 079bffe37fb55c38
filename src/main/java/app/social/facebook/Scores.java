package app.social.facebook;

import app.facebook.PlayerProfile;
import app.social.task.PendingResult;
import app.social.task.RemoteCall;

/**
 * A leaderboard service.
 */
public interface Scores
{
	/** Returns an unstarted task that syncs the profile's scores with the service. */
	public RemoteCall syncLeaderboards(PlayerProfile profile);
	/** Returns an unstarted task whose result is the board's rows from start, as a UserScoreEntry[]. */
	public PendingResult loadScores(String leaderboardId, int start, int count, boolean friendsOnly);
	/** Returns an unstarted task that reports the score to the board. */
	public RemoteCall submitScore(String leaderboardId, long score);
}
