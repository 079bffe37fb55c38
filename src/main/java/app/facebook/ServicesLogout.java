/*
 * Logs out every authenticated service, clears the selected user and reports the primary service's
 * logout result. It also holds 16.16 fixed-point helpers.
 */
package app.facebook;

import app.task.CompletionHandler;
import app.task.Task;

public final class ServicesLogout implements CompletionHandler {

    private GameServices[] services;

    public ServicesLogout() {
    }

    public ServicesLogout(GameServices[] services) {
        this.services = services;
    }

    /**
     * Multiplies in 64 bits before shifting back, so 0x18000 * 0x20000 (1.5 * 2) yields 0x30000
     * (3.0) without overflow.
     */
    public static int multiplyFixed(int n1, int n2) {
        return (int) ((((long) n1) * ((long) n2)) >> 16);
    }

    public static int divideFixed(int n1, int n2) {
        // Division by zero returns Integer.MAX_VALUE instead of throwing.
        return n2 == 0 ? Integer.MAX_VALUE : (int) ((((long) n1) << 16) / ((long) n2));
    }

    @Override
    public final void onFinished(Task task) {
        Task pTask = null;
        Task[] tasks = new Task[services.length];

        for (int i = 0; i < services.length; ++i) {
            if (services[i].service.isAuthenticated()) {
                tasks[i] = services[i].service.createLogoutRequest();
                if (services[i].service == AchievementManager.primaryService) {
                    pTask = tasks[i];
                }
                tasks[i].finish();
            }
        }

        // The user is cleared even when the primary logout fails.
        AchievementManager.clearUser();

        if (pTask == null || pTask.isRunning()) {
            task.markRunning();
        } else {
            task.setResult(pTask.getResult(), pTask.getMessage());
        }
    }

}
