package app.game.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graphics.texture.Font;
import app.graphics.texture.Sprite;
import app.graphics.texture.TextureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void wrappedTextBreaksAtTheLastSpaceThatFits() {
        // Font 0: fixed 10 px per character, lines 20 high with 4 between.
        Font.initFonts();
        Font.advances[0] = 10;
        Font.lineHeights[0] = 20;
        Font.fontHeight[0] = 4;
        // "aaa bbb" (70 px) fits in 75, so two lines; an edge of 5 leaves 65, so three.
        assertEquals(2 * 20 + 4, new WrappedText("aaa bbb ccc", 0, 75, 100, 0, 0).getTotalHeight());
        assertEquals(3 * 20 + 2 * 4, new WrappedText("aaa bbb ccc", 0, 75, 100, 5, 0).getTotalHeight());
        // A newline always breaks, and a word wider than the line keeps a line of its own.
        assertEquals(2 * 20 + 4, new WrappedText("a\nb", 0, 75, 100, 0, 0).getTotalHeight());
        assertEquals(2 * 20 + 4, new WrappedText("aaaaaaaaaa b", 0, 75, 100, 0, 0).getTotalHeight());
        // After a newline the next line starts clean: no blank line comes before a word too wide
        // for it, and a too-wide line ended by a newline is not repeated.
        assertEquals(3 * 20 + 2 * 4, new WrappedText("a\naaaaaaaaaa b", 0, 75, 100, 0, 0).getTotalHeight());
        assertEquals(2 * 20 + 4, new WrappedText("aaaaaaaaaa\nb c", 0, 75, 100, 0, 0).getTotalHeight());
    }

    @Test
    public void listScrollSettlesWithinItsBounds() {
        TextureManager.sprites = new Sprite[124];
        TextureManager.sprites[123] = new Sprite();
        // A 200-high view on 1000 of content scrolls 0..800; the item sits at content y 975.
        ListContainer list = new ListContainer(1, 0, 0, 400, 200, 400, 1000, 2);
        UiWidget item = new UiWidget(0, 10, -1, 1);
        item.markFlagged();
        list.addItem(item, 200, 975, 0);
        list.setState(2);
        list.handlePress(200, 180);
        assertFalse(item.takeFlag());
        // Flung far past the end, the list springs back to its last page.
        list.handleDrag(200, -3000);
        list.handleRelease(200, -3000);
        for (int i = 0; i < 300; i++) {
            list.updateScroll(16);
        }
        // A press at view y 180 hits the item only if the scroll is within 25 of 795.
        list.handlePress(200, 180);
        assertTrue(item.takeFlag());
    }
}
