/*
 * Logs out the ServiceLocator session when it is present and logged in, then clears this session's
 * flag and user ID and completes. It never reports failure. The static parseIntArray turns the
 * text of each remaining element into an int array.
 */
package app.social.facebook2;

import app.social.facebook.ServiceLocator;
import app.social.facebook.Services;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import app.xml.XmlReader;

/**
 * The task that executes the logout process.
 */
public final class LogOutTask implements RemoteCallback {
	private AuthSession session;
	
	public LogOutTask() {
	}
	
	public LogOutTask(AuthSession session) {
		this.session = session;
	}

	@Override
	public void execute(RemoteCall original) {
		Services services = ServiceLocator.getServices();
		if (null != services && services.session.isLoggedIn()) {
			// start() is called here rather than run(), and its result is not checked before the
			// local state is cleared.
			services.session.logout().start();
		}
		
		session.logOut();
		original.complete();
	}
	
	/**
	 * Reads the text of every remaining element as an integer.
	 */
	public static int[] parseIntArray(XmlReader parser) {
		if (null == parser) {
			return new int[0];
		}
		
		// Grows by doubling from 10 and is trimmed to the count read; non-numeric text throws
		// NumberFormatException.
		int[] results = new int[10];
		int count = 0;
		while (parser.hasNext()) {
			if (count == results.length) {
				int[] resultsNew = new int[results.length * 2];
				for (int i = 0; i < results.length; i++) {
					resultsNew[i] = results[i];
				}
				results = resultsNew;
			}
			results[count++] = Integer.parseInt(parser.getText());
		}
		if (count < results.length) {
			int[] resultsNew = new int[count];
			for (int i = 0; i < count; i++) {
				resultsNew[i] = results[i];
			}
			results = resultsNew;
		}
		return results;
	}
}
