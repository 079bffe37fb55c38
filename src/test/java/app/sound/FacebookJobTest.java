package app.sound;

import static app.sound.LeaderboardJobTest.field;
import static app.sound.LeaderboardJobTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import app.game.widget.ListContainer;
import app.social.facebook.FacebookSession;
import app.social.facebook.ServiceLocator;
import app.social.facebook.sdk.FacebookApi;
import app.social.facebook2.LeaderboardServer;
import host.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookJobTest {
    /**
     * The session saved by an earlier run is resumed at the start; a game's score is posted to the
     * feed; the friends' board lists the friend who plays and no stranger; log out in the settings
     * forgets the session and log in saves a new one.
     */
    @Test
    public void resumedSessionPostsSeesFriendsLogsOutAndIn() throws Exception {
        String url = new LeaderboardServer().start();
        System.setProperty("leaderboard.url", url);
        LeaderboardJobTest.score(url, "1002", "User 1002", 900000); // a friend of the stand-in's user
        LeaderboardJobTest.score(url, "rival", "Rival", 800000);
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", 0);
        saved.edit().putString("access_token", "earlier").putLong("expires_in", System.currentTimeMillis() + 600000).commit();
        GameHost h = LeaderboardJobTest.toMenu();
        assertTrue(SocialManager.isReady());
        FacebookSession fb = (FacebookSession) ServiceLocator.getServices().session;
        assertEquals("1001", fb.getUserId());

        ListContainer friends = LeaderboardJobTest.playAndOpenRanks(h, 203);
        assertEquals(2, field(ListContainer.class, friends, "count"));
        assertEquals("1. User 1002 900.000", row(friends, 0));
        h.tap(39, 441); // back to the results, whose top button posts the score
        h.frames(60);
        h.tap(39, 441);
        h.frames(60);
        h.tap(399, 179);
        h.frames(30);
        assertEquals(1, field(FacebookApi.class, fb.facebook, "posts"));

        h.tap(667, 396); // to the title
        for (int i = 0; i < 500 && h.state() != 1; i++) {
            h.frames(1);
        }
        h.frames(60);
        h.tap(400, 240);
        h.frames(150);
        for (boolean in : new boolean[] {false, true}) {
            h.tap(143, 205); // settings
            h.frames(60);
            h.tap(400, 388); // log out, then log in
            h.frames(60);
            h.tap(664, 368); // yes
            h.frames(120);
            assertEquals(in, fb.isLoggedIn());
            assertEquals(in ? fb.facebook.getAccessToken() : null, saved.getString("access_token", null));
        }
        assertFalse("earlier".equals(fb.facebook.getAccessToken()));
    }
}
