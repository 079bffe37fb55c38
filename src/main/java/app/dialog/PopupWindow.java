/*
 * Builds modal dialogs as a ListContainer centered on an 800 by 480 screen and runs them through a
 * four-state cycle. open parks the scene at x 800, and update slides it over a cosine curve into
 * the visible state. A selection, from a focused widget's progress or from setSelection, starts
 * the closing slide, and reaching zero returns the dialog to hidden. Pointer presses, drags and
 * releases reach the scene only while the state is not hidden. A separate static path turns an
 * XmlReader's child elements into a trimmed LeaderboardEntry array.
 */
package app.dialog;

import app.game.widget.ListContainer;
import app.game.widget.UiWidget;
import app.graphics.texture.TextureManager;
import app.locale.SineTable;
import app.locale.StringTable;
import app.social.facebook2.LeaderboardEntry;
import app.xml.XmlReader;

public final class PopupWindow {
  /**
   * Null only for instances made with the public no-argument constructor, which also leaves the
   * state at 0 (hidden); both factories supply a scene.
   */
  private ListContainer scene;
  private int score;
  private int state;
  /**
   * Slide progress as a 16.16 fraction: 0 when hidden, 65536 when fully shown.
   */
  private int slideAmount;
  private boolean pending;
  private boolean hasSelection;
  private int selection;
  private boolean clicked;

  public PopupWindow() {}

  private PopupWindow(int score, ListContainer scene) {
    this.score = score;
    this.scene = scene;
    state = STATE_HIDDEN;
    pending = false;
  }

  public static PopupWindow createPopupFromId(int score, int messageId,
                                              int modalW, int modalH,
                                              int buttonType) {
    return createPopupWithText(score, StringTable.getString(messageId), false,
                               modalW, modalH, buttonType);
  }

  public static PopupWindow createPopup(int score, int nameId, int modalW,
                                        int modalH) {
    // Centers the modal: a 400-wide modal gets x = (800 - 400) >> 1 = 200.
    ListContainer scene =
        new ListContainer(3,
                          (800 - modalW) >> 1,
                          (480 - modalH) >> 1, modalW,
                          modalH, modalW, modalH, 1 << 4);
    int textH = TextureManager.getHeight(149);
    UiWidget txt = new UiWidget(-1, 3, nameId, 1);
    // The text area is 224/256 of the modal width (350 for a 400-wide modal) and the modal height
    // minus texture 149's height and a 14-pixel margin.
    txt.setLayoutFromResource((modalW * 224) >> 8, modalH - (textH + 14));
    scene.addItem(txt, modalW >> 1, 0, 1 << 4);
    // Two buttons, one near each bottom corner, 7 pixels in from the edges.
    scene.addItem(new UiWidget(1, 1, 24, 1), modalW - 7, modalH - 7,
                  51);
    scene.addItem(new UiWidget(2, 1, 25, 1), 7, modalH - 7, 49);
    return new PopupWindow(score, scene);
  }

  public static PopupWindow createPopupWithText(int score, String text,
                                                boolean twoLines, int modalW,
                                                int modalH, int buttonType) {
    ListContainer scene =
        new ListContainer(3,
                          (800 - modalW) >> 1,
                          (480 - modalH) >> 1, modalW,
                          modalH, modalW, modalH, 1 << 4);
    int textH = TextureManager.getHeight(149);
    UiWidget txt = new UiWidget(-1, 3, -1, 1);
    txt.layoutText(text, 1, (modalW * 224) >> 8, modalH - (textH + 14), 7, 2);
    scene.addItem(txt, modalW >> 1, 0, 1 << 4);
    // Button type 2 takes resource 25 and any other type takes 24; the single button is centered
    // on the bottom edge.
    int resourceId;
    switch(buttonType) {
    case 2:
      resourceId = 25;
      break;
    default:
      resourceId = 24;
    }
    scene.addItem(new UiWidget(buttonType, 1, resourceId, 1), modalW >> 1,
                  modalH - 7, 48);
    return new PopupWindow(score, scene);
  }

  public static LeaderboardEntry[] parseLeaderboard(XmlReader reader) {
    // A null reader yields an empty array rather than null.
    if (reader == null) return new LeaderboardEntry[0];

    final int INITIAL = 10;
    LeaderboardEntry[] list = new LeaderboardEntry[INITIAL];
    int count = 0;

    while(reader.hasNext()) {
      // Doubling keeps appends cheap: the 11th entry grows 10 slots to 20, and the 21st grows them
      // to 40.
      if (count == list.length) {
        LeaderboardEntry[] tmp = new LeaderboardEntry[list.length * 2];
        for (int i = 0; i < list.length; i++) {
          tmp[i] = list[i];
        }
        list = tmp;
      }
      list[count++] = parseEntry(reader.enterElement());
    }

    // Trims to the exact count, so 13 entries come back in a 13-slot array; when the count equals
    // the capacity (10, 20, ...), the working array itself is returned.
    if (count < list.length) {
      LeaderboardEntry[] size = new LeaderboardEntry[count];
      for (int i = 0; i < count; i++) {
        size[i] = list[i];
      }
      return size;
    }
    return list;
  }

  /**
   * Unrecognized element names are skipped. Rank and Score go through Integer.parseInt, so
   * non-numeric text throws NumberFormatException out through parseLeaderboard. A null child
   * reader returns null, which becomes a null array slot.
   */
  private static LeaderboardEntry parseEntry(XmlReader reader) {
    if (reader == null) return null;
    LeaderboardEntry entry = new LeaderboardEntry();

    while(reader.hasNext()) {
      final String name = reader.getElementName();
      if (name.equals("OsaoId")) {
        entry.osaoId = reader.getText();
      } else if (name.equals("Rank")) {
        entry.rank = Integer.parseInt(reader.getText());
      } else if (name.equals("UserName")) {
        entry.userName = reader.getText();
      } else if (name.equals("Score")) {
        entry.score = Integer.parseInt(reader.getText());
      }
    }
    return entry;
  }

  public final void open() {
    // Has no effect unless hidden, so calling it while opening, visible or closing does not
    // restart the slide.
    if (state == STATE_HIDDEN) {
      state = STATE_OPENING;
      slideAmount = 0;
      hasSelection = false;
      clicked = false;
      if (scene != null) {
        scene.setState(1);
        scene.setPosition(800, scene.getY());
      }
    }
  }

  /**
   * Queues a result; in the visible state, update turns any queued selection into the start of the
   * closing slide.
   */
  public final void setSelection(int selection) {
    hasSelection = true;
    this.selection = selection;
  }

  /**
   * Each step moves slideAmount by dt * 150; with dt 16 that is 2400 per call, so a full slide
   * takes 28 calls.
   */
  public final void update(int dt) {
    if (state == STATE_HIDDEN) return;
    final int targetY = scene.getY();
    switch(state) {
    case STATE_OPENING:
      if (slideAmount < 65536) {
        slideAmount += (dt * 150);
        if (slideAmount >= 65536) {
          slideAmount = 65536;
          if (scene != null) scene.setState(2);
          state = STATE_VISIBLE;
        }
        final int startX =
            (800 - scene.getWidth()) >> 1;
        // When bit 8 of the scene flags is set, the scene is placed centered with no slide offset.
        if (!((scene.getFlags() & 8) != 0)) {
          // The angle runs from 0 to 90 as slideAmount goes from 0 to 65536; the offset is 65536
          // minus its cosine, scaled by 800 and shifted back by 16 bits.
          final int slideStep =
              ((65536 -
                SineTable.cos((slideAmount * 90) >> 16))
               * 800) >>
              16;
          scene.setPosition(startX + slideStep, targetY);
        } else {
          scene.setPosition(startX, targetY);
        }
      }
      break;
    case STATE_VISIBLE:
      if (scene != null) {
        final UiWidget w = scene.findFocusedItem();
        // A focused widget with non-negative progress supplies the selection; negative progress
        // means no choice yet.
        if (w != null && w.getProgress() >= 0) {
          selection = w.getProgress();
          hasSelection = true;
        }
        if (hasSelection) state = STATE_CLOSING;
      }
      break;
    case STATE_CLOSING:
      if (slideAmount > 0) {
        slideAmount -= (dt * 150);
        if (slideAmount <= 0) {
          slideAmount = 0;
          if (scene != null) scene.setState(0);
          state = STATE_HIDDEN;
        }
        final int startX =
            (800 - scene.getWidth()) >> 1;
        if (!((scene.getFlags() & 8) != 0)) {
          // Same curve as opening, but scaled by -800 so the offset goes to the left.
          final int slideStep =
              ((65536 -
                SineTable.cos((slideAmount * 90) >> 16))
               * -800) >>
              16;
          scene.setPosition(startX + slideStep, targetY);
        } else {
          scene.setPosition(startX, targetY);
        }
      }
      break;
    }
    // Scrolling advances in every non-hidden state, including during slides.
    if (scene != null) scene.updateScroll(dt);
  }

  public final boolean pressAt(int x, int y) {
    // Presses are accepted while opening and closing too, because isOpen is true whenever the
    // state is not hidden.
    if (isOpen() && scene != null) {
      clicked = true;
      return scene.handlePress(x, y);
    }
    return false;
  }

  public final boolean hoverAt(int x, int y) {
    if (isOpen() && scene != null) return scene.handleDrag(x, y);
    return false;
  }

  public final boolean releaseAt(int x, int y) {
    if (isOpen() && scene != null) {
      if (clicked) clicked = false;
      return scene.handleRelease(x, y);
    }
    return false;
  }

  public final void close() {
    // Only paints the scene and leaves the state untouched; hiding happens solely through the
    // closing slide in update.
    if (scene != null) scene.paint();
  }

  public final int getScore() { return score; }

  /**
   * Holds the last value from setSelection or a focused widget, and keeps it after the dialog
   * hides.
   */
  public final int getSelection() { return selection; }

  public final boolean isOpen() { return state != STATE_HIDDEN; }

  /**
   * States cycle 0, 1, 2, 3 and back to 0.
   */
  private static final int STATE_HIDDEN = 0;
  private static final int STATE_OPENING = 1;
  private static final int STATE_VISIBLE = 2;
  private static final int STATE_CLOSING = 3;
}
