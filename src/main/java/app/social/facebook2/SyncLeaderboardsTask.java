/*
 * Only checks that the leaderboard service's session is logged in: if not, it fails with code 1;
 * otherwise it completes at once without any remote request.
 */
package app.social.facebook2;

import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;

/**
 * Completes the leaderboard sync when the player is authenticated.
 */
public final class SyncLeaderboardsTask implements RemoteCallback {
	private PMOsaoLeaderboardService service;
	
	public SyncLeaderboardsTask() {
	}
	
	public SyncLeaderboardsTask(PMOsaoLeaderboardService service) {
		this.service = service;
	}
	
	@Override
	public void execute(RemoteCall original) {
		if (!service.session.isLoggedIn()) {
			original.fail(0x01, "Could not sync leaderboards.");
		} else {
		original.complete();
		}	
	}
}
