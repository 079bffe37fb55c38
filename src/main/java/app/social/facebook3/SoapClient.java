/*
 * Factory for leaderboard and feed requests sent to one endpoint. Each method creates a new
 * request object, attaches a job holding this client and the call's arguments, and returns the
 * request without running it. soapEnvelopeStart and soapEnvelopeEnd wrap a body in a SOAP 1.2
 * envelope, and ScoreReportTask uses both.
 */
package app.social.facebook3;

import app.game.engine.core.request.HttpRequest;
import app.game.engine.core.request.ItemsRequest;
import app.game.engine.core.request.RankRequest;
import app.game.engine.core.request.SoapRequest;
import app.game.engine.core.social.Achievement;

public final class SoapClient {
    public static String soapEnvelopeStart = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>";
    public static String soapEnvelopeEnd = "</soap12:Body></soap12:Envelope>";
    /**
     * ScoreReportTask reads this address when it runs, not when it is built, so a change here
     * applies to requests that have not run yet.
     */
    public String endpoint;

    public SoapClient(String endpoint) {
        this.endpoint = endpoint;
    }

    public final SoapRequest reportScore(String userId, int score, int leaderboardId) {
        SoapRequest request = new SoapRequest();
        request.setJob(new ScoreReportTask(this, userId, score, leaderboardId));
        return request;
    }

    public final ItemsRequest fetchAchievements(String userId, Achievement[] achievements) {
        ItemsRequest request = new ItemsRequest();
        request.setJob(new FetchAchievementsTask(this, userId, achievements));
        return request;
    }

    public final RankRequest submitScore(String userId, int totalScore, int sessionId, int level, int rank) {
        RankRequest request = new RankRequest();
        // From this method, the fourth argument to SubmitScoreTask is always 0.
        request.setJob(new SubmitScoreTask(this, userId, totalScore, 0, sessionId, level, rank));
        return request;
    }

    public final HttpRequest postToFeed(int languageIndex, String iconUrl, String displayName, String landingUrl) {
        HttpRequest request = new HttpRequest();
        request.setJob(new PostToFeedTask(this, 1, iconUrl, displayName, landingUrl));
        return request;
    }
}
