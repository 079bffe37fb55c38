package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.timing.EngineBootstrap;
import app.dialog.Screen;
import app.facebook.LeaderboardConfig;
import app.facebook.PlayerProfile;
import app.facebook.ProfileStore;
import app.social.facebook.AchievementData;
import app.social.facebook2.LeaderboardServer;
import app.social.facebook2.PMOsaoLeaderboardService;
import app.social.facebook2.SoapRequestFactory;
import app.social.task.PostRequest;
import host.GameHost;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    /**
     * Signed in, the player passes a friend's score in play: the rank badges unlock with their
     * banner, the result shows, and both save files hold the progress when the activity is made anew.
     */
    @Test
    public void badgeAndBestScoreSurviveANewActivity() throws Exception {
        String url = new LeaderboardServer().start();
        System.setProperty("leaderboard.url", url);
        // A friend of the sign-in stand-in's user has played before and scored 100.
        SoapRequestFactory soap = new SoapRequestFactory(url);
        PostRequest signIn = soap.createPostRequest(0, "1002", "User 1002", null);
        signIn.run();
        soap.createPageRequest(signIn.getResult(), 100, PMOsaoLeaderboardService.leaderboardIds[0]).run();

        GameHost h = GameHost.start();
        Field write = MessagePool.class.getDeclaredField("writeIndex"), read = MessagePool.class.getDeclaredField("readIndex");
        write.setAccessible(true);
        read.setAccessible(true);
        boolean[] banner = {false};
        h.onFrame = () -> {
            try {
                banner[0] |= read.getInt(null) != write.getInt(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        };
        h.frames(60);
        h.tap(400, 240); // skip the splash
        h.frames(90);
        h.tap(400, 240); // the title's menu slides in
        h.frames(150);
        h.tap(143, 205); // settings
        h.frames(60);
        h.tap(400, 388); // sign in ...
        h.frames(60);
        h.tap(640, 348); // ... yes
        h.frames(120);
        h.tap(431, 169); // play
        for (int i = 0; i < 2000 && Screen.getCurrentType() != 8; i++) {
            h.frames(1);
        }
        assertEquals(3, h.state());
        assertEquals(8, Screen.getCurrentType()); // the result
        assertTrue(banner[0]);
        assertEquals(3 << 13, Offsets.offsetX); // badges 13 and 14: a rank passed, the top reached
        int best = Achievements.getHighest();
        assertTrue(best > 100);
        h.frames(60);
        h.tap(667, 396); // the result's menu button saves
        h.frames(60);
        File dir = h.activity().getFilesDir();
        assertTrue(new File(dir, "savegame.bin").exists() && new File(dir, "pmprofiles.bin").exists());

        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(h.activity());
        // The manifest keeps the activity through configuration changes, so a new one comes with a
        // new process: the state machine starts from nothing, and what was in memory is gone.
        EngineBootstrap.currentState = -2;
        Offsets.offsetX = 0;
        Achievements.highest = 0;
        GameHost again = GameHost.start();
        again.frames(3);
        assertEquals(2, again.state());
        assertEquals(3 << 13, Offsets.offsetX);
        assertEquals(best, Achievements.getHighest());
        PlayerProfile[] profiles = new ProfileStore().load();
        assertEquals(1, profiles.length);
        assertEquals(100, profiles[0].getAchievement(AchievementData.names[13]).getValue());
        assertEquals(100, profiles[0].getAchievement(AchievementData.names[14]).getValue());
        assertEquals(best, profiles[0].getScore(LeaderboardConfig.leaderboardIds[0]).getValue());
    }
}
