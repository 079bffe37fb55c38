package app.social.facebook.sdk;

/**
 * Stand-in for the Facebook SDK's start-up settings; the stand-in needs none.
 */
public final class FacebookConfig
{
	public FacebookConfig(byte flags) {}
}
