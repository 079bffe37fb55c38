/*
 * Resumes saved sessions: each unauthenticated service gets a resume request, finished one after
 * another. Only the primary service's outcome counts. If it was already authenticated, or its
 * resume reports running, profiles are synced and the task succeeds; otherwise its code and
 * message are passed on.
 */
package app.facebook;

import app.task.CompletionHandler;
import app.task.Task;

public final class ServicesLogin implements CompletionHandler {

    private GameServices[] services;

    public ServicesLogin() {
    }

    public ServicesLogin(GameServices[] services) {
        this.services = services;
    }

    @Override
    public final void onFinished(Task task) {
        Task pTask = null;
        Task[] tasks = new Task[services.length];

        for (int i = 0; i < services.length; ++i) {
            if (!services[i].service.isAuthenticated()) {
                tasks[i] = services[i].service.createResumeRequest();
                if (services[i].service == AchievementManager.primaryService) {
                    pTask = tasks[i];
                }
                tasks[i].finish();
            }
        }

        if (pTask == null || pTask.isRunning()) {
            AchievementManager.syncAll(services);
            task.markRunning();
        } else {
            task.setResult(pTask.getResult(), pTask.getMessage());
        }
    }

}
