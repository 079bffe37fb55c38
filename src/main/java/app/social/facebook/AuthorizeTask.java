/*
 * Runnable posted to the UI thread that opens the authorization dialog asking for publish
 * permission. The LoginListener it creates reaches the pending call and the session back through
 * this object.
 */
package app.social.facebook;

import app.social.task.RemoteCall;
import dk.progressivemedia.android.PMActivity;

final class AuthorizeTask implements Runnable
{
	final LoginAction owner;
	final RemoteCall task;
	
	AuthorizeTask(LoginAction owner, RemoteCall task)
	{
		this.owner = owner;
		this.task = task;
	}
	
	@Override
	public final void run()
	{
		final String[] facebookPermissions = { "publish_stream" };
		owner.client.facebook.authorize(PMActivity.instance, facebookPermissions, new LoginListener(this));
	}
}
