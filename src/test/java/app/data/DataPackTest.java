/*
 * Runs checks over the shipped data pack after setUp has built the game activity and initialized
 * DataReader. The first test reads the two counts at the head of record 4278 and ties the record's
 * length to them. It then loads each language's strings and checks that the characters of two of
 * them appear in every font's glyphs, and that the trig table has the expected size and end
 * values. The second test stubs GL with a do-nothing proxy, lets a game run until its board
 * finishes, and then plays the timeline of the level the game ended on until it is done.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import animation.Timeline;
import app.core.timing.EngineBootstrap;
import app.game.GameState;
import app.graphics.texture.Canvas;
import app.locale.Language;
import app.locale.SineTable;
import app.locale.StringTable;
import app.net.Network;
import com.soldefen.hugoretromania.android.all.PMGameActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class DataPackTest {
    @Before
    public void setUp() {
        Robolectric.buildActivity(PMGameActivity.class).create();
        DataReader.init();
    }

    @Test
    public void shippedPackHoldsEveryRecordTheStartReads() {
        assertTrue(DataReader.open((short) 4278));
        int sprites = DataReader.readShort();
        int textures = DataReader.readShort();
        // Fonts use sprites 459..461; each sprite is 8 s16, each texture a byte and 2 s16.
        assertTrue(sprites > 461);
        // With 500 sprites and 10 textures this is 4 + 8000 + 50 = 8054 bytes; the 4 are the two
        // counts just read.
        assertEquals(4 + sprites * 16 + textures * 5, DataReader.readBytes((short) 4278).length);
        String used = "";
        for (int lang = 0; lang < 15; lang++) {
            Language.setLanguage(lang);
            Network.loadSound(30); // the highest sound index SfxPlayer loads
            assertEquals("S90", StringTable.getString(90));
            // used gathers both strings from all 15 languages, so the glyph check below covers
            // their characters.
            used += StringTable.getString(90) + StringTable.getString(65536);
        }
        assertEquals("S65536", StringTable.getString(65536));
        short[] fonts = {-26430, -10722, 24743, 11899, 27855, 8723};
        // fonts holds three pairs; the second of each pair is a glyph string storing each
        // character after a \0, two chars per glyph, so the first record has one byte per glyph.
        for (int f = 0; f < fonts.length; f += 2) {
            String glyphs = new String(DataReader.readBytes(fonts[f + 1]));
            assertEquals(glyphs.length() / 2, DataReader.readBytes(fonts[f]).length);
            for (char c : used.toCharArray()) {
                assertTrue(glyphs.contains("\0" + c));
            }
        }
        assertEquals(720, DataReader.readBytes((short) 31687).length);
        // Record 31687 holds cosines: the eases and slides run from sin(0) = 65536 to sin(90) = 0.
        SineTable.init();
        assertEquals(65536, SineTable.sin(0));
        assertEquals(0, SineTable.sin(90));
    }

    @Test
    public void aRunPlaysFromTheLevelTablesAndEndsInALevelThatEnds() {
        // The proxy answers 0 to any GL call that returns int and null to the rest, so drawing
        // does nothing without a GL context.
        Canvas.gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        EngineBootstrap.initialize();
        GameState game = new GameState();
        // At most 20000 steps of 20 ms, 400 seconds of game time, bound the loop if the board
        // never finishes.
        for (int i = 0; i < 20000 && !game.getBoard().isFinished(); i++) {
            game.advance(20);
        }
        assertTrue(game.getBoard().isFinished());
        short[] levels = {4451, 6905, 11686, -361, 13085, 29823, -18228, -23101};
        // getLevel must stay within 0..7, the eight entries of levels.
        Timeline level = Timeline.parse(levels[game.getLevel()]);
        // One minute of time must be enough for that level's timeline to finish.
        level.advance(60000);
        assertTrue(level.isFinished());
    }
}
