package app.social.facebook;

import app.social.task.RemoteCall;

/**
 * Posts a story to a social feed.
 */
public interface Publisher2
{
	/** Returns an unstarted task that posts the link with its name, caption and picture url. */
	public RemoteCall publish(String link, String name, String caption, String picture);
	/** Returns whether a user is logged in to post. */
	public boolean isReady();
}
