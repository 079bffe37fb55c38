package app.social.facebook;

import app.social.facebook2.AuthSession;
import app.social.facebook2.FacebookPoster;
import app.social.facebook2.GetFriendsRequest;
import app.social.facebook2.PMOsaoLeaderboardService;
import app.social.facebook2.SoapRequestFactory;

/**
 * Builds the leaderboard server's service set.
 */
public final class ServiceFactory
{
	/** Builds the requests to the leaderboard server. Set by create(). */
	public static SoapRequestFactory instance;

	/**
	 * Each call replaces instance. The server URL is the setting leaderboard.url. The services share
	 * one session, and the social network's services are made through ServiceLocator.
	 */
	public static Services create()
	{
		instance = new SoapRequestFactory(System.getProperty("leaderboard.url", "http://service.example/live/v5.asmx"));
		AuthSession session = new AuthSession();
		Services services = new Services();
		services.session = session;
		services.profile = new GetFriendsRequest(session);
		ServiceLocator.createServices();
		services.publisher = new FacebookPoster(session);
		services.scores = new PMOsaoLeaderboardService(session);
		return services;
	}
}
