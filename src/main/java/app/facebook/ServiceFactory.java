package app.facebook;

import app.network.social.FacebookPostProvider;
import app.network.social.LeaderboardProvider;
import app.facebook.network.ProfileProvider;
import app.network.social.SessionState;
import app.network.social.SoapRequestFactory;

/**
 * Static game service factory object for creating the profile,
 * publishing, leaderboard and web services.
 *
 */
public final class ServiceFactory
{	
	/** Web Service object. For connecting with the backend. Used by the service factory. */
	public static SoapRequestFactory server;

	/** Game services object. Holds one instance of the profile, publishing and leaderboard services. */
	private static GameServices service;

	/**
	 * Each call replaces the static server and service with new instances.
	 */
	public static GameServices createService()
	{
		server = new SoapRequestFactory("http://service.example/live/v5.asmx");
        
		// Every provider gets this one SessionState, so they all share session data.
		SessionState sessionData = new SessionState();
		service = new GameServices();
		service.service = sessionData;
		
        service.profile = new ProfileProvider(sessionData);

        ServiceSetup.initialize();
        
        service.publisher = new FacebookPostProvider(sessionData);
        
        service.leaderboards = new LeaderboardProvider(sessionData);
		
		return service;
	}
}
