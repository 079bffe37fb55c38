/*
 * Keeps a local best score per board and forwards each new best to every authenticated leaderboard
 * service, then saves all profiles.
 */
package app.facebook;

import app.task.CompletionHandler;
import app.task.Task;

public final class ScoreSubmitter implements CompletionHandler {

    private Score user;
    private long score;
    private GameServices[] services;

    public ScoreSubmitter() {
    }

    public ScoreSubmitter(GameServices[] services, Score user, long score) {
        this.user = user;
        this.score = score;
        this.services = services;
    }

    @Override
    public final void onFinished(Task task) {
        // If the stored score is set and the new one is no better, nothing is submitted, yet the
        // task still reports success.
        if (user.isSet() && !user.isBetterThan(score)) {
            task.markRunning();
        } else {
            // The local value changes before any service is contacted, even when no service is
            // authenticated.
            user.setValue(score);

            // Skipped services leave null slots. Every sub-task is enqueued before any of them is
            // awaited.
            Task[] subTasks = new Task[services.length];

            for (int i = 0; i < services.length; ++i) {
                if (services[i].leaderboards == null || !services[i].service.isAuthenticated()) {
                    continue;
                }

                subTasks[i] = services[i].leaderboards.submitScore(user.getId(), score);
                subTasks[i].enqueue();
            }

            for (int i = 0; i < services.length; ++i) {
                if (subTasks[i] != null) {
                    subTasks[i].awaitStarted();
                }
            }

            AchievementManager.saveAchievements();

            // Sub-task results are not inspected; the outer task is marked running either way.
            task.markRunning();
        }
    }

}
