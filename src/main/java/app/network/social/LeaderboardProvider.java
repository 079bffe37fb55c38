package app.network.social;

import app.facebook.LeaderboardConfig;
import app.facebook.PlayerProfile;
import app.facebook.ScoreBoardApi;
import app.task.ArgsTask;
import app.task.Task;

/**
 * Serves the scoreboard API by building tasks on the session's queue whose completion handlers do
 * the work: LoadScoresAction, SubmitScoreAction or SyncLeaderboardsAction. Each method only builds
 * and returns the task.
 */
public final class LeaderboardProvider implements ScoreBoardApi {
	public static final int[] osaoLeaderboardIds = new int[] { 76 };
	public SessionState session;

	public LeaderboardProvider(SessionState session) {
		this.session = session;
		String msg = "To use PMOsao you have to map leaderboard ids to PMOsaoLive leaderboard ids using 76. You have " +
				LeaderboardConfig.leaderboardIds.length + " leaderboards, but " +
				osaoLeaderboardIds.length + " Osao leaderboard ids";
	}

	@Override
	public ArgsTask fetchScores(String leaderboardId, int scope, int offset, boolean includeChallenges) {
		ArgsTask task = new ArgsTask();
		task.setDispatcher(this.session.queue);
		// All four arguments go to the handler together with this provider.
		task.setCompletionHandler(new LoadScoresAction(this, leaderboardId, scope, offset, includeChallenges));
		return task;
	}

	@Override
	public Task submitScore(String leaderboardId, long score) {
		Task task = new Task();
		task.setDispatcher(this.session.queue);
		task.setCompletionHandler(new SubmitScoreAction(this, leaderboardId, score));
		return task;
	}

	@Override
	public Task submitProfile(PlayerProfile profile) {
		Task task = new Task();
		task.setDispatcher(this.session.queue);
		task.setCompletionHandler(new SyncLeaderboardsAction(this));
		return task;
	}
}
