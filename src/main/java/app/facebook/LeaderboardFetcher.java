/*
 * Completion handler behind fetchLeaderboard. It finds a leaderboard-capable service, checks that
 * it is authenticated, runs its fetchScores sub-task and copies either the rows or the failure
 * onto the outer task. That task must be an ArgsTask, since rows are passed back through setArgs.
 */
package app.facebook;

import app.task.ArgsTask;
import app.task.CompletionHandler;
import app.task.Task;

public final class LeaderboardFetcher implements CompletionHandler {

    private GameServices[] services;
    private String leaderboardId;
    private int rangeStart;
    private int rangeCount;
    private boolean friendsOnly;

    public LeaderboardFetcher() {
    }

    public LeaderboardFetcher(GameServices[] services, String id, int rangeStart, int rangeCount, boolean friendsOnly) {
        this.leaderboardId = id;
        this.services = services;
        this.rangeStart = rangeStart;
        this.rangeCount = rangeCount;
        this.friendsOnly = friendsOnly;
    }

    @Override
    public final void onFinished(Task task) {
        GameServices service = null;

        // Find a service that can do leaderboards
        for (int i = 0; i < services.length; ++i) {
            if (services[i].leaderboards != null) {
                service = services[i];
            }
        }

        if (service == null) {
            task.setResult(5, "Cannot get leaderboard because no leaderboard service exists.");
        } else if (!service.service.isAuthenticated()) {
            task.setResult(1, "Cannot get leaderboard because no leaderboard service is not authenticated.");
        } else {
            ArgsTask subTask = service.leaderboards.fetchScores(leaderboardId, rangeStart, rangeCount, friendsOnly);
            subTask.finish();

            // If the sub-task no longer reports running after finish(), its code and message are
            // copied. Otherwise its args are handed on and the outer task is marked running too.
            if (!subTask.isRunning()) {
                task.setResult(subTask.getResult(), subTask.getMessage());
            } else {
                ((ArgsTask)task).setArgs(subTask.getArgs());
                task.markRunning();
            }
        }
    }

}
