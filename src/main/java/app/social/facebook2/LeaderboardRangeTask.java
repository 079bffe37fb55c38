/*
 * Fetches a slice of a leaderboard by posting a GetLeaderboardInRange SOAP body, built from the
 * fields, to the factory's endpoint, and hands the parsed rows to the PendingResult that runs it.
 * A failed post passes its error code and message through. A reply is narrowed to its
 * GetLeaderboardInRangeResult child and read by AuthenticateTask.parseLeaderboardEntries. Two
 * static helpers do 16.16 fixed-point arithmetic.
 */
package app.social.facebook2;

import net.jalvovia.HttpMethod;
import a.a.a.a.j.HttpPostRequest;
import app.social.task.PendingResult;
import app.social.task.PostRequest;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import app.xml.XmlReader;

public final class LeaderboardRangeTask implements RemoteCallback {
	private SoapRequestFactory factory;
	private String userId;
	private int leaderboardId;
	private int range;
	private int start;
	private int end;
	private int friendsOnly;
	
	public LeaderboardRangeTask() {
	}
	
	public LeaderboardRangeTask(SoapRequestFactory factory, String userId, int leaderboardId, int range, int start, int end, int friendsOnly) {
		this.factory = factory;
		this.userId = userId;
		this.leaderboardId = leaderboardId;
		this.range = range=0;
		this.start = start;
		this.end = end;
		this.friendsOnly = friendsOnly;
	}

	/**
	 * Multiplies two 16.16 fixed-point values.
	 */
	public static int multiplyFixed(int x, int y) {
		// The long product cannot overflow, only the final int cast can; e.g. 1.5 (98304) times
		// 2.0 (131072) gives 196608, which is 3.0.
		return (int) (((long) x * (long) y) >> 16);
	}

	/**
	 * Divides two 16.16 fixed-point values; a zero divisor gives {@code Integer.MAX_VALUE}.
	 */
	public static int divideFixed(int x, int y) {
		if (y == 0) {
			return Integer.MAX_VALUE;
		}
		// Shifting the numerator first keeps 16 fraction bits; 3.0 (196608) over 2.0 (131072)
		// gives 98304, which is 1.5, and the division truncates toward zero.
		return (int) ((((long) x) << 16) / (long) y);
	}
	
	@Override
	public void execute(RemoteCall uncast) {
		// The task must be run by a PendingResult, or this cast throws ClassCastException.
		PendingResult original = (PendingResult) uncast;
		String requestContent = SoapRequestFactory.SOAP_HEADER + "<GetLeaderboardInRange xmlns=\"http://mcms.osao.com/live/\">";
		
		requestContent += "<OsaoUserId>" + userId + "</OsaoUserId>";
		requestContent += "<LeaderboardId>" + leaderboardId + "</LeaderboardId>";
		requestContent += "<Range>" + range + "</Range>";
		requestContent += "<Start>" + start + "</Start>";
		requestContent += "<End>" + end + "</End>";
		requestContent += "<friendsOnly>" + friendsOnly + "</friendsOnly>";
		
		requestContent += "</GetLeaderboardInRange>";
		requestContent += SoapRequestFactory.SOAP_FOOTER;
		
		PostRequest requestGetLeaderboardInRange = HttpPostRequest.create(factory.endpoint, requestContent, HttpMethod.POST);
		requestGetLeaderboardInRange.run();
		
		if (!requestGetLeaderboardInRange.isSuccess()) {
			original.fail(requestGetLeaderboardInRange.getErrorCode(), requestGetLeaderboardInRange.getErrorMessage());
		} else {
			String response = requestGetLeaderboardInRange.getResult();
			XmlReader reader = new XmlReader(response);
			reader = XmlReader.findChild(reader, "GetLeaderboardInRangeResult");
			
			// A null from enterElement reaches parseLeaderboardEntries, which returns an empty
			// array for it.
			LeaderboardEntry[] result = AuthenticateTask.parseLeaderboardEntries(reader.enterElement());
			
			original.setResult(result);
			original.complete();
		}
	}
}
