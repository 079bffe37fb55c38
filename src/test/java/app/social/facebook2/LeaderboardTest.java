/*
 * Runs the score services built by ServiceFactory against a local LeaderboardServer: a signed-in
 * player and a rival report scores that come back ranked, a report fails once the factory points
 * at a closed port, and sign-in fails the same way. A separate test drives SubmitScoreTask alone
 * to check that the stored best only rises. The server address is passed through the system
 * property "leaderboard.url", which is set before ServiceFactory.create.
 */
package app.social.facebook2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.facebook.LeaderboardConfig;
import app.facebook.Score;
import app.facebook.UserScoreEntry;
import app.social.facebook.ServiceFactory;
import app.social.facebook.Services;
import app.social.task.PendingResult;
import app.social.task.PostRequest;
import app.social.task.RemoteCall;
import com.soldefen.hugoretromania.android.all.PMGameActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private static final String BOARD = LeaderboardConfig.leaderboardIds[0];

    @Before
    public void setUp() {
        Robolectric.buildActivity(PMGameActivity.class).create();
    }

    @Test
    public void signedInPlayerReportsAScoreAndFindsItRankedInTheRange() throws Exception {
        System.setProperty("leaderboard.url", new LeaderboardServer().start());
        Services services = ServiceFactory.create();
        RemoteCall login = services.session.login();
        login.run();
        assertTrue(login.isSuccess());

        RemoteCall submit = services.scores.submitScore(BOARD, 300);
        submit.run();
        assertTrue(submit.isSuccess());
        // A second player signs in and reports a better score through the same requests.
        PostRequest rival = ServiceFactory.instance.createPostRequest(1, "rival", "Rival", null);
        rival.run();
        // The rival's sign-in result is the first argument of its score request, and 500 beats the
        // player's 300, so the rival must rank first.
        ServiceFactory.instance.createPageRequest(rival.getResult(), 500, PMOsaoLeaderboardService.leaderboardIds[0]).run();

        // Rows 0 to 50 of the board come back best first, so the rival's 500 leads the player's
        // 300.
        PendingResult range = services.scores.loadScores(BOARD, 0, 50, false);
        range.run();
        UserScoreEntry[] rows = (UserScoreEntry[]) range.getResult();
        assertEquals(2, rows.length);
        assertEquals("Rival", rows[0].getUser().getUserName());
        assertEquals(500, rows[0].getScore().getValue());
        assertEquals(services.session.getUserId(), rows[1].getUser().getNetworkId());
        assertEquals(300, rows[1].getScore().getValue());

        // The server can no longer be reached: the report fails.
        ServiceFactory.instance = new SoapRequestFactory("http://127.0.0.1:1/live/v5.asmx");
        RemoteCall lost = services.scores.submitScore(BOARD, 400);
        lost.run();
        assertFalse(lost.isSuccess());
    }

    @Test
    public void onlyABetterScoreReplacesTheStoredBest() {
        Score best = new Score(BOARD, true);
        // Reports of 300, 500 and 200 in turn: 500 replaces 300, and 200 is lower than 500, so the
        // best stays 500.
        for (long score : new long[] { 300, 500, 200 }) {
            RemoteCall report = new RemoteCall();
            // The task gets an empty Services array and the shared Score it updates.
            report.setCallback(new app.social.facebook.SubmitScoreTask(new Services[0], best, score));
            report.run();
        }
        assertEquals(500, best.getValue());
    }

    @Test
    public void signInFailsWhenTheServerCannotBeReached() {
        System.setProperty("leaderboard.url", "http://127.0.0.1:1/live/v5.asmx");
        Services services = ServiceFactory.create();
        RemoteCall login = services.session.login();
        login.run();
        assertEquals(1, login.getErrorCode());
        assertFalse(services.session.isLoggedIn());
    }
}
