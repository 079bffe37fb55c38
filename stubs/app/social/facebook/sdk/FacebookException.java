package app.social.facebook.sdk;

/**
 * Stand-in for the Facebook SDK's error. A Throwable, not a RuntimeException, as the callers'
 * catch orders need.
 */
public class FacebookException extends Throwable
{
	public FacebookException(String message)
	{
		super(message);
	}

	/** The second argument (an error code in the SDK) is not kept. */
	public FacebookException(String message, byte code)
	{
		super(message);
	}
}
