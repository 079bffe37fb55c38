package app.social.facebook2;

import app.facebook.Friend;
import app.facebook.LeaderboardConfig;
import app.facebook.Score;
import app.facebook.UserScoreEntry;
import app.social.facebook.ServiceFactory;
import app.social.task.PendingResult;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;

/**
 * The task that loads scores from the OSAO leaderboard service.
 */
public final class LoadLeaderboardScoresTask implements RemoteCallback {
	private String leaderboardId;
	private PMOsaoLeaderboardService service;
	private int start;
	private int count;
	private boolean friendsOnly;
	
	public LoadLeaderboardScoresTask() {
	}
	
	public LoadLeaderboardScoresTask(PMOsaoLeaderboardService service, String leaderboardId, int start, int count, boolean friendsOnly) {
		this.leaderboardId = leaderboardId;
		this.service = service;
		this.start = start;
		this.count = count;
		this.friendsOnly = friendsOnly;
	}
	
	@Override
	public void execute(RemoteCall original) {
		int leaderboardOsaoId;
		int index; 
		
		if (!service.session.isLoggedIn()) {
			original.fail(0x01, "Could not report score, the player was not authenticated.");
		} else {
			index = -1;
			if (null != leaderboardId) {
				// Requires LeaderboardConfig to hold at least as many entries as leaderboardIds. A null ID
				// skips the scan and fails as invalid.
				for (int i = 0; i < PMOsaoLeaderboardService.leaderboardIds.length; i++) {
					if (leaderboardId.equals(LeaderboardConfig.leaderboardIds[i])) {
						index = i;
						break;
					}
				}
			}
			if (index < 0) {
				original.fail(0x05, "Invalid leaderboard ID.");
			} else {
				leaderboardOsaoId = PMOsaoLeaderboardService.leaderboardIds[index];
				// Shifts the bounds up by one: startIndex 0 with count 10 sends 1 and 11.
				PendingResult loadScoresTask = ServiceFactory.instance.createQueryRequest
					( service.session.getUserId()
					, leaderboardOsaoId
					, start + 1
					, start + count + 1
					, friendsOnly ? 1 : 0
					);
				
				loadScoresTask.run();
				if (loadScoresTask.isSuccess()) {
					// The result must be a LeaderboardEntry array. Each row keeps its Osao ID and
					// name, and its score is wrapped in a Score with the matching leaderboardAscending entry.
					LeaderboardEntry[] dataRaw = (LeaderboardEntry[]) loadScoresTask.getResult(); 
					UserScoreEntry[] data = new UserScoreEntry[dataRaw.length];
					
					for (int i = 0; i < dataRaw.length; i++) {
						Friend player = new Friend
								( dataRaw[i].osaoId
								, dataRaw[i].userName
								, 0
								);
						Score value = new Score(leaderboardId, LeaderboardConfig.leaderboardAscending[index]);
						value.setValue(dataRaw[i].score);
						data[i] = new UserScoreEntry(player, value);
					}
					
					((PendingResult) original).setResult(data);
					original.complete();
				} else {
					// A failed request passes its own error code and message through.
					original.fail(loadScoresTask.getErrorCode(), loadScoresTask.getErrorMessage());
				}
			}
		}
	}
}
