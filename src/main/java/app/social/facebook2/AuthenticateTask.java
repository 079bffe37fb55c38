/*
 * Confirms this session by signing in through the session registered with ServiceLocator. If that
 * other session is not logged in, its resume call is run in place first. Once it is logged in, a
 * post request is run carrying the constant 1, its user ID and name, and this session's current
 * ID, and a non-empty reply becomes this session's user ID. Success or failure is judged only from
 * this session's state afterwards. The static parseLeaderboardEntries turns an XML reader into
 * LeaderboardEntry rows for LeaderboardRangeTask.
 */
package app.social.facebook2;

import app.social.facebook.ServiceFactory;
import app.social.facebook.ServiceLocator;
import app.social.facebook.Services;
import app.social.facebook.Session;
import app.social.task.PostRequest;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import app.xml.XmlReader;

/**
 * The task which confirms an authentication, or fails to do so.
 */
public final class AuthenticateTask implements RemoteCallback {
	private AuthSession session;
	
	public AuthenticateTask() {
	}
	
	public AuthenticateTask(AuthSession session) {
		this.session = session;
	}

	@Override
	public void execute(RemoteCall original) {
		Services servicesDefined = ServiceLocator.getServices();
		if (null != servicesDefined) {
			Session other = servicesDefined.session;
			if (!other.isLoggedIn()) {
				other.resume().run();
			}
			if (other.isLoggedIn()) {
				// This session's getUserId is null until it has logged in, so a first sign-in
				// sends no existing ID.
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
		// A session that was already logged in before this run completes even when the sign-in
		// request fails or is skipped.
		if (!session.isLoggedIn()) {
			original.fail(0x01, "Unable to authenticate.");
		} else {
			original.complete();
		}
	}
	
	public static LeaderboardEntry[] parseLeaderboardEntries(XmlReader parser) {
		if (null == parser) {
			return new LeaderboardEntry[0];
		}
		
		// Capacity starts at 10 and doubles when full; e.g. 13 elements grow it to 20, and the
		// trim below returns exactly 13.
		LeaderboardEntry[] results = new LeaderboardEntry[10];
		int count = 0;
		while (parser.hasNext()) {
			if (count == results.length) {
				LeaderboardEntry[] resultsNew = new LeaderboardEntry[results.length * 2];
				for (int i = 0; i < results.length; i++) {
					resultsNew[i] = results[i];
				}
				results = resultsNew;
			}
			XmlReader element = parser.enterElement();
			LeaderboardEntry entry;
			// A child that cannot be entered still takes a slot as a null entry, so the returned
			// array can contain nulls.
			if (null == element) {
				entry = null;
			} else {
				entry = new LeaderboardEntry();
				while (element.hasNext()) {
					String name = element.getElementName();
					if (name.equals("OsaoId")) {
						entry.osaoId = element.getText();
					} else if (name.equals("Rank")) {
						// Non-numeric Rank or Score text makes Integer.parseInt throw
						// NumberFormatException out of the method; unrecognised child names are
						// skipped.
						entry.rank = Integer.parseInt(element.getText());
					} else if (name.equals("UserName")) {
						entry.userName = element.getText();
					} else if (name.equals("Score")) {
						entry.score = Integer.parseInt(element.getText());
					}
				}
			}
			results[count++] = entry;
		}
		if (count < results.length) {
			LeaderboardEntry[] resultsNew = new LeaderboardEntry[count];
			for (int i = 0; i < count; i++) {
				resultsNew[i] = results[i];
			}
			results = resultsNew;
		}
		return results;
	}
}
