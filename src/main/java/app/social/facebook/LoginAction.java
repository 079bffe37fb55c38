package app.social.facebook;

import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import dk.progressivemedia.android.PMActivity;

final class LoginAction implements RemoteCallback
{
	final FacebookSession client;

	LoginAction(FacebookSession client)
	{
		this.client = client;
	}
	
	@Override
	public final void execute(RemoteCall task)
	{
		// The authorize dialog must run on the UI thread. join() keeps the task open until
		// LoginListener calls complete or fail.
		PMActivity.instance.runOnUiThread(new AuthorizeTask(this, task));
		task.join();
	}	
		
}
