/*
 * Contract for a login-capable backend: task factories plus current identity queries.
 */
package app.facebook;

import app.task.Task;

public interface GameService {

    Task createLoginRequest();

    Task createLogoutRequest();

    Task createResumeRequest();

    boolean isAuthenticated();

    String getUserId();

    String getUserName();

}
