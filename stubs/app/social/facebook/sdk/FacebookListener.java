package app.social.facebook.sdk;

import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's dialog listener: the outcome of authorize and dialog.
 */
public interface FacebookListener
{
	public void onComplete(Bundle values);
	public void onFacebookError(FacebookException e);
	public void onDialogError(DialogException e);
	public void onCancel();
}
