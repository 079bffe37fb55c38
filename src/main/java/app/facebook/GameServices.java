/*
 * Groups one backend with its optional leaderboard, publishing and profile interfaces.
 */
package app.facebook;

public final class GameServices {

    public GameService service;
    public ScoreBoardApi leaderboards;
    public PublishApi publisher;
    public ProfileSource profile;

}
