/*
 * Reports a score to a server leaderboard. execute builds a SOAP ReportScore envelope from the
 * user id, score and board id, posts it to the factory's endpoint, and then either fails or
 * completes the original call: it fails if the post fails or if ReportScoreResult is not an
 * integer.
 */
package app.social.facebook2;

import a.a.a.a.j.HttpPostRequest;
import app.social.task.PostRequest;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import app.xml.XmlReader;
import net.jalvovia.HttpMethod;

/**
 * The task which reports a score to a leaderboard of the server.
 */
public final class PageFetchTask implements RemoteCallback {
	private SoapRequestFactory factory;
	private String userId;
	private int score;
	private int leaderboardId;

	public PageFetchTask(SoapRequestFactory factory, String userId, int score, int leaderboardId) {
		this.factory = factory;
		this.userId = userId;
		this.score = score;
		this.leaderboardId = leaderboardId;
	}

	@Override
	public void execute(RemoteCall original) {
		String requestContent = SoapRequestFactory.SOAP_HEADER + "<ReportScore xmlns=\"http://api.service.example/live/\">";

		requestContent += "<OsaoUserId>" + userId + "</OsaoUserId>";
		requestContent += "<myScore>" + score + "</myScore>";
		requestContent += "<LeaderboardId>" + leaderboardId + "</LeaderboardId>";

		requestContent += "</ReportScore>";
		requestContent += SoapRequestFactory.SOAP_FOOTER;

		// run() is called here and its outcome is read right after, so execute ends only once the
		// post has finished.
		PostRequest requestReportScore = HttpPostRequest.create(factory.endpoint, requestContent, HttpMethod.POST);
		requestReportScore.run();

		if (!requestReportScore.isSuccess()) {
			original.fail(requestReportScore.getErrorCode(), requestReportScore.getErrorMessage());
		} else {
			try {
				// The search is depth-first from the envelope's top element, so the nested result
				// is found. If it is absent, findChild gives null and getText throws
				// NullPointerException, which fails the call.
				XmlReader reader = XmlReader.findChild(new XmlReader(requestReportScore.getResult()), "ReportScoreResult");
				// The result (the score's rank) is not used, but text that is no number throws
				// NumberFormatException and the call fails.
				Integer.parseInt(reader.getText());
			} catch (RuntimeException e) {
				original.fail(requestReportScore.getErrorCode(), String.valueOf(e));
				// Returning here keeps the call from being both failed and completed.
				return;
			}
			original.complete();
		}
	}
}
