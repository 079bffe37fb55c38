/*
 * Login contract: login, logout and resume each return a RemoteCall for the operation.
 */
package app.social.facebook;

import app.social.task.RemoteCall;

public interface Session
{
	public RemoteCall login();
	public RemoteCall logout();

	public RemoteCall resume();
	public boolean isLoggedIn();
	public String getUserId();
	public String getUserName();
}
