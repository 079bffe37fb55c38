package app.social.facebook;

import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import dk.progressivemedia.android.PMActivity;

final class PublishAction implements RemoteCallback
{
	final Publisher owner;
	final String link;
	final String name;
	final String caption;
	final String picture;

	PublishAction(Publisher owner, String link, String name, String caption, String picture)
	{
		this.owner = owner;
		this.link = link;
		this.name = name;
		this.caption = caption;
		this.picture = picture;
	}
	
	@Override
	public final void execute(RemoteCall task)
	{
		if(!owner.client.isLoggedIn())
		{
			task.fail(1, "Unable to publish, facebook not logged in!");
		}
		else
		{
			// The feed dialog must run on the UI thread. join() keeps the task open until
			// PublishListener calls complete or fail.
			PMActivity.instance.runOnUiThread(new PublishRunnable(this, task));
			task.join();
		}
	}
	
}
