package app.social.facebook2;

import app.facebook.LeaderboardConfig;
import app.social.facebook.ServiceFactory;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;

/**
 * The task that reports a score to the leaderboards.
 */
public final class SubmitScoreTask implements RemoteCallback {
	private PMOsaoLeaderboardService service;

	private String leaderboardId;

	private long score;
	
	public SubmitScoreTask() {
	}
		
	public SubmitScoreTask(PMOsaoLeaderboardService service, String leaderboardId, long score) {
		this.service = service;
		this.leaderboardId = leaderboardId;
		this.score = score;
	}
	
	@Override
	public void execute(RemoteCall original) {
		int index;
		int leaderboardOsaoId;
		if (!service.session.isLoggedIn()) {
			original.fail(0x01, "Could not report score.");
		} else {
			index = -1;
			if (null != leaderboardId) {
				// Same lookup as LoadLeaderboardScoresTask; LeaderboardConfig must be at least as long as
				// leaderboardIds.
				for (int i = 0; i < PMOsaoLeaderboardService.leaderboardIds.length; i++) {
					if (leaderboardId.equals(LeaderboardConfig.leaderboardIds[i])) {
						index = i;
						break;
					}
				}
			}
			if (0 > index) {
				original.fail(0x05, "Invalid leaderboard ID.");
			} else {
				leaderboardOsaoId = PMOsaoLeaderboardService.leaderboardIds[index];
						
				// The long score is narrowed to int, so only values in int range arrive unchanged.
				// A failed submit request passes its error code and message through.
				RemoteCall request = ServiceFactory.instance.createPageRequest
					( service.session.getUserId()
					, (int) score
					, leaderboardOsaoId
					);
				request.run();
				
				if (!request.isSuccess()) {
					original.fail(request.getErrorCode(), request.getErrorMessage());
				} else {
					original.complete();
				}
			}
		}
	}
}
