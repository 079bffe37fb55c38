/*
 * Plain holder grouping the session, scores, publisher and profile services.
 */
package app.social.facebook;

public final class Services
{
	public Session session;
	public Scores scores;
	public Publisher2 publisher;
	public UserProfile profile;
}
