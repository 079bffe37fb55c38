/*
 * A job that reports one score to a SOAP leaderboard service. run builds a SOAP 1.2 ReportScore
 * body from the user id, score and leaderboard id, and posts it to the owning SoapClient's
 * endpoint. It then completes or fails the SoapRequest it was given. Success requires both a
 * successful HTTP call and a ReportScoreResult element whose text is an integer.
 */
package app.social.facebook3;

import app.net.DataTable;
import app.game.engine.core.net.NetConfig;
import app.game.engine.core.request.HttpRequest;
import app.game.engine.core.request.Job;
import app.game.engine.core.request.Reply;
import app.game.engine.core.request.SoapRequest;
import app.game.engine.core.xml.XmlDocument;

public final class ScoreReportTask implements Job {
    private SoapClient soapClient;
    private String userId;
    private int score;
    private int leaderboardId;

    public ScoreReportTask(SoapClient soapClient, String userId, int score, int leaderboardId) {
        this.soapClient = soapClient;
        this.userId = userId;
        this.score = score;
        this.leaderboardId = leaderboardId;
    }

    // escapes XML markup characters in a value placed into the request body
    private static String escapeXml(String value) {
        // & is replaced first so the entities added next are not escaped again; for example, a<b&c
        // becomes a&lt;b&amp;c. A null value becomes the text "null".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public final void run(Reply reply) {
        // run must be handed a SoapRequest, as SoapClient.reportScore arranges; any other Reply
        // throws ClassCastException.
        SoapRequest request = (SoapRequest) reply;
        StringBuilder xml = new StringBuilder(SoapClient.soapEnvelopeStart);
        // StringBuilder.append returns the same builder, so closeRoot and xml are one object and
        // xml.toString below holds the whole envelope.
        StringBuilder closeRoot = xml.append("<ReportScore xmlns=\"http://leaderboard.example/live/\">");
        closeRoot.append("<OsaoUserId>").append(escapeXml(userId)).append("</OsaoUserId>");
        // The two numbers are appended as decimal text and need no escaping.
        closeRoot.append("<myScore>").append(score).append("</myScore>");
        closeRoot.append("<LeaderboardId>").append(leaderboardId).append("</LeaderboardId>");
        closeRoot.append("</ReportScore>").append(SoapClient.soapEnvelopeEnd);

        HttpRequest http = DataTable.post(soapClient.endpoint, xml.toString(), NetConfig.contentType);
        http.execute();

        if (!http.isOk()) {
            // The HTTP code and message are passed on unchanged.
            request.fail(http.getCode(), http.getMessage());
        } else {
            String xmlResult = http.getBody();
            // The result is only checked: if ReportScoreResult's text is not an integer, the call
            // fails.
            try {
                Integer.parseInt(XmlDocument.findNode(new XmlDocument(xmlResult), "ReportScoreResult").getText());
            } catch (RuntimeException e) {
                // Any RuntimeException fails the request with code -1 and the exception's text;
                // non-numeric text, for example, raises NumberFormatException.
                request.fail(-1, String.valueOf(e));
                return;
            }
            request.complete();
        }
    }
}
