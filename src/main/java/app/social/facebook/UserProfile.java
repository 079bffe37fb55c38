package app.social.facebook;

import app.social.task.PendingResult;

/**
 * The source of the user's friends.
 */
public interface UserProfile
{
	/** Returns an unstarted task whose result is the friends as an app.facebook.Friend[]. */
	public PendingResult createFriendsTask();
}
