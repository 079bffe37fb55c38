/*
 * Clears the signed-in user from the session, wipes the saved preferences and logs out of the API.
 * Any exception along the way is swallowed, and the call completes regardless.
 */
package app.social.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import dk.progressivemedia.android.PMActivity;

final class LogoutAction implements RemoteCallback
{
	private FacebookSession client;

	LogoutAction(FacebookSession client)
	{
		this.client = client;
	}
	
	@Override
	public final void execute(RemoteCall task)
	{
		try
		{
			// Cleared first, so isLoggedIn turns false even if a later step throws.
			client.userId = null;
			client.userName = null;

			SharedPreferences.Editor editor = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
			editor.clear();
			editor.commit();

			client.facebook.logout(PMActivity.instance);
		}
		catch(Exception e) {}
		task.complete();
	}
}
