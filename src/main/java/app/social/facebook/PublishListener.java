/*
 * Settles the publish call once the feed dialog reports back. Cancel fails with code 3, dialog and
 * API errors fail with code 0 and the error text, and completion succeeds without using the
 * returned values.
 */
package app.social.facebook;

import android.os.Bundle;

import app.social.facebook.sdk.DialogException;
import app.social.facebook.sdk.FacebookException;
import app.social.facebook.sdk.FacebookListener;

final class PublishListener implements FacebookListener
{
	private PublishRunnable owner;
	
	PublishListener(PublishRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onCancel()
	{
		owner.task.fail(3, "User Cancelled!");
	}
	@Override
	public final void onDialogError(DialogException e)
	{
		owner.task.fail(0, "Dialog error: " + e);
	}
	@Override
	public final void onFacebookError(FacebookException e)
	{
		owner.task.fail(0, "Facebook error: " + e);
	}
	@Override
	public final void onComplete(Bundle values)
	{
		values.toString();

		owner.task.complete();
	}
	
}
