/*
 * Coordinates the online features from static state: the service list built once at class load,
 * the first entry's GameService as the primary one, and the profiles loaded from ProfileStore.
 * Most public methods return an unstarted Task whose completion handler works over the shared
 * service array. The login, resume and sync handlers call syncAll, which picks or creates
 * currentUser from the primary service's user id. submitScore and unlockAchievement depend on that
 * selection, and profile changes are written back through saveAchievements.
 */
package app.facebook;

import app.task.ArgsTask;
import app.task.Task;

public final class AchievementManager {

    private static GameServices[]
        services = new GameServices[] {
        ServiceFactory.createService()
    };
    /**
     * Handlers compare each service against this reference to pick the one whose result decides
     * the outcome.
     */
    public static GameService primaryService = services[0].service;

    private static ProfileStore store = new ProfileStore();
    /**
     * Loaded once at class initialization; syncAll may replace it with a copy one element longer.
     */
    private static PlayerProfile[] users = store.load();
    private static PlayerProfile currentUser;

    /**
     * The range is fixed to 50 entries starting at position 0.
     */
    public static ArgsTask fetchLeaderboard(String board, boolean friends) {
        final ArgsTask task = new ArgsTask();

        task.setCompletionHandler(new LeaderboardFetcher(services, board, 0, 50, friends));

        return task;
    }

    public static Task createSyncRequest() {
        Task task = new Task();
        task.setCompletionHandler(new ServicesSync(services));
        return task;
    }

    /**
     * currentUser is dereferenced without a check, so syncAll must already have selected a user.
     */
    public static Task submitScore(String boardId, long score) {
        Score board = currentUser.getScore(boardId);

        Task task = new Task();
        task.setCompletionHandler(new ScoreSubmitter(services, board, score));
        return task;
    }

    public static Task publishStory(String name, String caption, String desc, String link) {
        Task task = new Task();
        task.setCompletionHandler(new PublishRequest(services, name, caption, desc, link));
        return task;
    }

    /**
     * Returns quietly when there is no user, the service is unauthenticated or it has no
     * leaderboard API; the outcome of the profile push is ignored.
     */
    private static void selectUser(GameServices service) {
        if (currentUser == null || !service.service.isAuthenticated() || service.leaderboards == null) {
            return;
        }

        Task syncTask = service.leaderboards.submitProfile(currentUser);
        syncTask.finish();
    }

    /**
     * Unknown ids, and calls made before a user is selected, are ignored; otherwise the value
     * becomes 100 and every profile is saved.
     */
    public static void unlockAchievement(String id) {
        if (!AchievementManager.isUserSelected()) {
            return;
        }

        HudDrawer achievement = currentUser.getAchievement(id);
        if (achievement == null) {
            String message = "Unable to unlock achievement, ID invalid: " + id;
            return;
        }

        achievement.setValue(100);

        AchievementManager.saveAchievements();
    }

    public static void syncAll(GameServices[] services) {
        FriendList friends = new FriendList();

        for (int i = 0; i < services.length; ++i) {
            GameServices service = services[i];

            if (service.service == primaryService) {
                boolean found = false;
                String id = primaryService.getUserId();

                // Linear search for the profile matching the primary service's user id.
                for (int j = 0; j < users.length; ++j) {
                    PlayerProfile user = users[j];

                    if (user.getId().equals(id)) {
                        currentUser = user;
                        found = true;
                        break;
                    }
                }

                // No match: with 2 stored profiles, for example, a 3-element copy is built and the
                // new profile goes at index 2.
                if (!found) {
                    PlayerProfile[] newUsers = new PlayerProfile[users.length + 1];
                    for (int j = 0; j < users.length; ++j) {
                        newUsers[j] = users[j];
                    }

                    currentUser = new PlayerProfile(id);
                    newUsers[users.length] = currentUser;
                    users = newUsers;
                }

                selectUser(service);
            } else {
                selectUser(service);
            }

            // Every service adds an array, which is empty when it has no profile source, when its
            // friends task does not report running, or when the args are null.
            Friend[] fs;

            if (service.profile != null) {
                ArgsTask friendTask = service.profile.createFriendsRequest();
                friendTask.finish();

                if (friendTask.isRunning()) {
                    fs = (Friend[])friendTask.getArgs();
                    if (fs == null) {
                        fs = new Friend[0];
                    }
                } else {
                    fs = new Friend[0];
                }
            } else {
                fs = new Friend[0];
            }

            friends.append(fs);
        }

        friends.toArray();

        saveAchievements();
    }

    public static Task createLoadRequest() {
        Task task = new Task();
        task.setCompletionHandler(new ServicesLogin(services));
        return task;
    }

    public static Task createResetRequest() {
        Task task = new Task();
        task.setCompletionHandler(new ServicesLogout(services));
        return task;
    }

    public static boolean isUserSelected() {
        return currentUser != null && primaryService.isAuthenticated();
    }

    public static void clearUser() {
        currentUser = null;
    }

    public static void saveAchievements() {
        store.save(users);
    }

    /**
     * Services without a publisher are skipped; the first logged-in publisher returns true.
     */
    public static boolean hasPublisher() {
        for (int i = 0; i < services.length; ++i) {
            if (services[i].publisher == null) {
                continue;
            }

            if (services[i].publisher.isLoggedIn()) {
                return true;
            }
        }

        return false;
    }

}
