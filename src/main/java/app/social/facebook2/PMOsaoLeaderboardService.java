package app.social.facebook2;

import app.facebook.LeaderboardConfig;
import app.facebook.PlayerProfile;
import app.social.facebook.Scores;
import app.social.task.PendingResult;
import app.social.task.RemoteCall;

/**
 * Loads and reports leaderboard scores through the Osao leaderboard service.
 */
public final class PMOsaoLeaderboardService implements Scores {
	/**
	 * Data that converts between the OSAO leaderboard IDs and the static
	 * identifiers used throughout the engine. 
	 */
	public static final int[] leaderboardIds = new int[]{
		76
	};
	
	/**
	 * Supplies both the login check and the queue that every call below is placed on.
	 */
	public AuthSession session;
	
	public PMOsaoLeaderboardService(AuthSession session) {
		String errorMessage;
		
		this.session = session;
		errorMessage = "To use PMOsao you have to map leaderboard ids to PMOsaoLive leaderboard ids using 76. ";
		errorMessage += "You have " + LeaderboardConfig.leaderboardIds.length + " leaderboards, but "
			+ leaderboardIds.length + " Osao leaderboard ids";
	}

	@Override
	public RemoteCall syncLeaderboards(PlayerProfile achievements) {
		RemoteCall resolveSyncLeaderboardsTask;
		
		// The call is only built and queued here; SyncLeaderboardsTask does the work when it runs.
		resolveSyncLeaderboardsTask = new RemoteCall();
		resolveSyncLeaderboardsTask.setQueue(session.settings);
		resolveSyncLeaderboardsTask.setCallback(new SyncLeaderboardsTask(this));
		
		return resolveSyncLeaderboardsTask;
	}

	@Override
	public PendingResult loadScores
			( String leaderboardId
			, int startIndex
			, int range
			, boolean friendsOnly
			) {
		PendingResult result;

		result = new PendingResult();
		result.setQueue(session.settings);
		// Entry i of leaderboardIds pairs with LeaderboardConfig.leaderboardIds[i]. The tasks scan only
		// leaderboardIds.length entries, so client IDs past that count are reported as invalid.
		result.setCallback(new LoadLeaderboardScoresTask(this, leaderboardId, startIndex, range, friendsOnly));
		
		return result;
	}

	@Override
	public RemoteCall submitScore(String leaderboardId, long value) {
		RemoteCall submitScoreTask;
		
		submitScoreTask = new RemoteCall();
		submitScoreTask.setQueue(session.settings);
		// The score stays a long here and is narrowed only when the task sends it.
		submitScoreTask.setCallback(new SubmitScoreTask(this, leaderboardId, value));
		
		return submitScoreTask;
	}
}
