/*
 * Follows the same flow as ServicesLogin but with interactive login requests. Each unauthenticated
 * service logs in in turn and the primary service's result decides success. On success, syncAll
 * selects the user and gathers friends before the task is marked running.
 */
package app.facebook;

import app.task.CompletionHandler;
import app.task.Task;

public final class ServicesSync implements CompletionHandler {

    private GameServices[] services;

    public ServicesSync() {
    }

    public ServicesSync(GameServices[] services) {
        this.services = services;
    }

    @Override
    public final void onFinished(Task task) {
        Task pTask = null;

        for (int i = 0; i < services.length; ++i) {
            if (!services[i].service.isAuthenticated()) {
                Task loginTask = services[i].service.createLoginRequest();
                if (services[i].service == AchievementManager.primaryService) {
                    pTask = loginTask;
                }
                loginTask.finish();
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
