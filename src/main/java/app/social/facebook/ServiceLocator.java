/*
 * Builds a Services bundle around one FacebookSession and keeps it for later lookup. getServices
 * returns null until createServices runs, and each later call replaces the stored bundle.
 */
package app.social.facebook;

public final class ServiceLocator
{
	private static Services services = null;
	
	public static Services getServices() { return services; }
	
	public static Services createServices()
	{
		FacebookSession session = new FacebookSession();
		services = new Services();
		services.session = session;
		services.scores = null;
		services.publisher = new Publisher(session);
		services.profile = session;
		return services;
	}
}
