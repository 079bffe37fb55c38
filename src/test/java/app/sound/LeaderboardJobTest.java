package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.dialog.Screen;
import app.dialog.Stage;
import app.game.widget.ListContainer;
import app.game.widget.UiWidget;
import app.social.facebook.SubmitScoreTask;
import app.social.facebook2.LeaderboardServer;
import app.social.facebook2.PMOsaoLeaderboardService;
import app.social.facebook2.SoapRequestFactory;
import app.social.task.PostRequest;
import host.GameHost;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardJobTest {
    /**
     * Signed in from the settings, the score of a played game goes to the server, and the rankings
     * screen lists the server's ranks: the better player first, then the player.
     */
    @Test
    public void gameScoreIsRankedOnTheRankingsScreen() throws Exception {
        String url = new LeaderboardServer().start();
        System.setProperty("leaderboard.url", url);
        score(url, "rival", "Rival", 900000);
        GameHost h = toMenu();
        assertFalse(SocialManager.isReady());
        h.tap(143, 205); // settings
        h.frames(60);
        h.tap(400, 388); // sign in
        h.frames(60);
        h.tap(664, 368); // yes
        h.frames(120);
        assertTrue(SocialManager.isReady());
        ListContainer board = playAndOpenRanks(h, 275); // the board of all players
        assertEquals(2, field(ListContainer.class, board, "count"));
        assertEquals("1. Rival 900.000", row(board, 0));
        assertEquals("2. User 1001 " + SubmitScoreTask.formatNumber(Stage.getScore()), row(board, 1));
    }

    /** Signs a player of network user id on to the server at url and reports a score for it. */
    static void score(String url, String networkUser, String name, int score) {
        SoapRequestFactory soap = new SoapRequestFactory(url);
        PostRequest signIn = soap.createPostRequest(1, networkUser, name, null);
        signIn.run();
        soap.createPageRequest(signIn.getResult(), score, PMOsaoLeaderboardService.leaderboardIds[0]).run();
    }

    /** Starts the game and goes through the splash to the title with its menu in. */
    static GameHost toMenu() {
        GameHost h = GameHost.start();
        h.frames(60);
        h.tap(400, 240);
        h.frames(90);
        h.tap(400, 240);
        h.frames(150);
        return h;
    }

    /** Plays a game (it ends by itself), then opens the rankings at chooser button y; returns its list. */
    static ListContainer playAndOpenRanks(GameHost h, int y) {
        h.tap(431, 169);
        // The results, once the boards that the end of the game reloads are in.
        for (int i = 0; i < 2000 && (Screen.getCurrentType() != 8 || SocialManager.hasBoard()); i++) {
            h.frames(1);
        }
        h.frames(60);
        h.tap(399, 251); // rankings
        h.frames(60);
        h.tap(399, y);
        h.frames(60);
        assertEquals(y == 275 ? 7 : 6, Screen.getCurrentType());
        return Screen.findByType(Screen.getCurrentType()).getView();
    }

    /** Rank, name and score of row i as the list shows them. */
    static String row(ListContainer list, int i) throws Exception {
        UiWidget w = ((UiWidget[]) field(ListContainer.class, list, "items"))[i];
        return field(UiWidget.class, w, "topLabel") + " " + field(UiWidget.class, w, "text") + " "
                + field(UiWidget.class, w, "bottomLabel");
    }

    static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
