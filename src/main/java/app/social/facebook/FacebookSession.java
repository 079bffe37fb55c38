/*
 * Session and profile backed by the Facebook API. Login, logout, resume and friend lookup each
 * build a call bound to the one shared queue, with an action as its callback, and return it
 * without running it here. The actions and listeners write userId and userName back into this
 * object. isLoggedIn reads only userId.
 */
package app.social.facebook;

import app.social.task.PendingResult;
import app.social.task.RemoteCall;
import app.social.task.TaskQueue;
import app.social.facebook.sdk.FacebookApi;
import app.social.facebook.sdk.FacebookConfig;

public final class FacebookSession implements Session, UserProfile
{
	/**
	 * Publisher also sets its calls on this queue, so publishing and session calls share it.
	 */
	public TaskQueue queue;
	public FacebookApi facebook;

	public FacebookSession()
	{
		queue = new TaskQueue();
		facebook = new FacebookApi("YOUR_FACEBOOK_APP_ID");
		new FacebookConfig((byte) 0);
	}

	@Override
	public final RemoteCall login()
	{
		RemoteCall task = new RemoteCall();
		task.setQueue(queue);
		task.setCallback(new LoginAction(this));
		return task;
	}
	
	@Override
	public final RemoteCall logout()
	{
		RemoteCall task = new RemoteCall();
		task.setQueue(queue);
		task.setCallback(new LogoutAction(this));
		return task;
	}
	
	@Override
	public final RemoteCall resume()
	{
		RemoteCall task = new RemoteCall();
		task.setQueue(queue);
		task.setCallback(new ResumeAction(this));
		return task;
	}
	
	@Override
	public final boolean isLoggedIn() { return userId != null; }
	@Override
	public final String getUserId() { return userId; }
	@Override
	public final String getUserName() { return userName; }
	
	@Override
	public final PendingResult createFriendsTask()
	{
		PendingResult task = new PendingResult();
		task.setQueue(queue);
		task.setCallback(new FetchFriendsAction(this));
		return task;
	}

			
	/**
	 * Set by login or resume after the profile request succeeds, and cleared by logout.
	 */
	String userName;
	String userId;

}
