/*
 * Runs on the UI thread to open the feed dialog, filling its link, name, caption and picture from
 * the PublishAction.
 */
package app.social.facebook;

import android.os.Bundle;

import app.social.task.RemoteCall;
import dk.progressivemedia.android.PMActivity;

final class PublishRunnable implements Runnable
{
	private PublishAction action;
	/**
	 * Read by PublishListener, which completes or fails this same call.
	 */
	final RemoteCall task;
	
	PublishRunnable(PublishAction task, RemoteCall task2)
	{
		action = task;
		this.task = task2;
	}
	
	@Override
	public final void run()
	{
		Bundle params = new Bundle();
		params.putString("link", action.link);
		params.putString("name", action.name);
		params.putString("caption", action.caption);
		params.putString("picture", action.picture);
		action.owner.client.facebook.dialog(PMActivity.instance, "feed", params, new PublishListener(this));
	}
	
}
