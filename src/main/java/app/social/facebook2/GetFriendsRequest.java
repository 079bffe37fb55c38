package app.social.facebook2;

import app.social.facebook.UserProfile;
import app.social.task.PendingResult;

/**
 * The request to load a list of friends from the profile service,
 * updating the network with the friends list in the progress.
 */
public final class GetFriendsRequest implements UserProfile {
	public AuthSession session;
	
	public GetFriendsRequest() {
	}
	
	public GetFriendsRequest(AuthSession session) {
		this.session = session;
	}
	
	@Override
	public PendingResult createFriendsTask() {
		PendingResult result = new PendingResult();
		// The task shares the session's queue and carries this request so it can read the
		// session's login state.
		result.setQueue(session.settings);
		result.setCallback(new GetFriendsTask(this));
		
		return result;
	}
}
