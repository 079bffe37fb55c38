package app.social.facebook.sdk;

/**
 * Stand-in for the Facebook SDK's dialog error.
 */
public class DialogException extends Throwable
{
	public DialogException(String message)
	{
		super(message);
	}
}
