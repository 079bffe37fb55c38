/*
 * Collects friends from the profile of the session registered with ServiceLocator, pushes them to
 * the server and returns them. It fails with code 1 unless this request's own session is logged
 * in. When the other session is absent or logged out, or its friend task fails, the list stays
 * empty, and an empty array is still sent and returned.
 */
package app.social.facebook2;

import app.facebook.Friend;
import app.facebook.FriendList;
import app.social.facebook.ServiceFactory;
import app.social.facebook.ServiceLocator;
import app.social.facebook.Services;
import app.social.task.PendingResult;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;

public final class GetFriendsTask implements RemoteCallback {
	/**
	 * The request to load a list of friends from the profile service,
	 * updating the network with the friends list in the progress.
	 */
	private GetFriendsRequest request;
	
	public GetFriendsTask() {
	}
	
	public GetFriendsTask(GetFriendsRequest request) {
		this.request = request;
	}

	@Override
	public void execute(RemoteCall original) {
		PendingResult getFriendsResolvedTask;
		
		Services servicesDefined = ServiceLocator.getServices();
		
		if (!request.session.isLoggedIn()) {
			original.fail(0x01, "Could not get friends, not authenticated.");
		} else {
			FriendList friendsDefined = new FriendList();
			if (null != servicesDefined) {
				if (servicesDefined.session.isLoggedIn()) {
					getFriendsResolvedTask = servicesDefined.profile.createFriendsTask();
					getFriendsResolvedTask.run();
					if (getFriendsResolvedTask.isSuccess()) {
						friendsDefined.append((Friend[])getFriendsResolvedTask.getResult());
					}
				}
			}
			Friend[] friends = friendsDefined.toArray();
			
			// The batch request runs in place, and its outcome does not affect completion.
			ServiceFactory.instance.createBatchRequest
					( request.session.getUserId()
					, friends
					).run();
			
			((PendingResult) original).setResult(friends);
			original.complete();
		}
	}
}
