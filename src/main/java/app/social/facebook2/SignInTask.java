package app.social.facebook2;

import app.social.facebook.ServiceFactory;
import app.social.facebook.ServiceLocator;
import app.social.facebook.Services;
import app.social.facebook.Session;
import app.social.task.PostRequest;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;

/**
 * The task which signs in to the leaderboard server with the other network's login.
 */
public final class SignInTask implements RemoteCallback {
	private AuthSession session;

	public SignInTask(AuthSession session) {
		this.session = session;
	}

	/**
	 * Logs in to the other network first if needed; as AuthenticateTask, which resumes it instead.
	 */
	@Override
	public void execute(RemoteCall original) {
		Services servicesDefined = ServiceLocator.getServices();
		if (null != servicesDefined) {
			Session other = servicesDefined.session;
			if (!other.isLoggedIn()) {
				other.login().run();
			}
			if (other.isLoggedIn()) {
				PostRequest signIn =
					ServiceFactory.instance.createPostRequest
						( 1
						, other.getUserId()
						, other.getUserName()
						, session.getUserId()
						);
				signIn.run();
				if (signIn.isSuccess() && null != signIn.getResult() && !"".equals(signIn.getResult())) {
					session.logIn(signIn.getResult());
				}
			}
		}
		if (!session.isLoggedIn()) {
			original.fail(0x01, "Unable to authenticate.");
		} else {
			original.complete();
		}
	}
}
