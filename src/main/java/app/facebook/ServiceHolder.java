/*
 * Builds and keeps one default bundle: a FacebookService as login and profile source, wrapped as
 * publisher, with no leaderboard API. getCurrent returns null until createDefault runs.
 */
package app.facebook;

public final class ServiceHolder {

    private static GameServices current;

    public static GameServices getCurrent() {
        return current;
    }

    public static GameServices createDefault() {
        FacebookService service = new FacebookService();

        current = new GameServices();
        current.service = service;
        current.leaderboards = null;
        current.publisher = new FacebookService2(service);
        current.profile = service;

        return current;
    }

}
