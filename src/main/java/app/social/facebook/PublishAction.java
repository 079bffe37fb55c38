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
			// The task completes as soon as the feed dialog is scheduled, before the user posts or
			// cancels. PublishListener later reports on this same task.
			PMActivity.instance.runOnUiThread(new PublishRunnable(this, task));
			task.complete();
		}
	}
	
}
