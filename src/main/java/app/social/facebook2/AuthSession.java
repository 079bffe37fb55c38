package app.social.facebook2;

import app.social.facebook.Session;
import app.social.task.RemoteCall;
import app.social.task.TaskQueue;

/**
 * Tracks an authentication session to the social network.
 */
public final class AuthSession implements Session {
	/**
	 * Set only by logIn and cleared only by logOut. The getters return null while this is false,
	 * even if userId still holds a value.
	 */
	private boolean authenticated;
	private String userId;
	
	/**
	 * Every call built by this session is queued here, as are calls from the leaderboard and
	 * friends requests that hold it.
	 */
	public TaskQueue settings = new TaskQueue();

	/**
	 * Performs a login attempt to the social network.
	 * 
	 * @return The remote call that represents the login attempt.
	 */
	@Override
	public RemoteCall login() {
		// The call is only configured here, not run; the caller decides when to start it.
		RemoteCall result = new RemoteCall();
		result.setQueue(settings);
		result.setCallback(new SignInTask(this));
		
		return result;
	}

	/**
	 * Marks the session as having an available login. 
	 * 
	 * @param userId The user ID of the player logged in.
	 */
	public void logIn(String userId) {
		this.authenticated = true;
		this.userId = userId;
	}

	/**
	 * Performs a logout attempt.
	 * 
	 * @return The remote call that represents the logout attempt.
	 */
	@Override
	public RemoteCall logout() {
		RemoteCall result = new RemoteCall();
		result.setQueue(settings);
		result.setCallback(new LogOutTask(this));
		
		return result;
	}

	/**
	 * Attempts to resume an existing session, but does not alter session state if the attempt fails.
	 * 
	 * @return The remote call that represents the resume session task.
	 */
	@Override
	public RemoteCall resume() {
		RemoteCall result = new RemoteCall();
		result.setQueue(settings);
		result.setCallback(new AuthenticateTask(this));
		
		return result;
	}

	@Override
	public boolean isLoggedIn() {
		return authenticated;
	}

	@Override
	public String getUserId() {
		return authenticated ? userId : null;
	}

	@Override
	public String getUserName() {
		// The user ID doubles as the user name.
		return authenticated ? userId : null;
	}

	/**
	 * Clears the login state of the session.
	 */
	public void logOut() {
		this.authenticated = false;
		this.userId = null;
	}
}
