/*
 * Shows an end-of-round result board: the round's score, the best score, and a message picked by
 * how the score compares with earlier ones. These are revealed in timed stages with spark bursts
 * and a sound while background sparkles spawn. setScore() should precede startGame(), which builds
 * the widgets, commits whatever score Achievements holds as pending, and calls reset(). update()
 * runs the reveal and particles only while screen 8 is current, draw() lays the widgets out on the
 * board, and render() draws the particles over it.
 */
package game.scene;

import app.data.RandomSource;
import app.data.StringTable;
import app.effects.SpriteSystem;
import app.scene.Achievements;
import app.scene.ChannelGroup;
import app.screen.Screen;
import app.social.facebook2.NetworkSignInTask;
import app.ui.DraggablePanel;
import app.ui.Widget;

public final class Gameplay {
  private static Widget hudLabelA;
  private static Widget hudLabelB;
  private static Widget hudLabelC;
  private static Widget hudLabelD;
  private static Widget hudLabelE;
  private static SpriteSystem effects;
  private static DraggablePanel board;
  private static int spawnTimer;
  private static int stage;
  private static int previousStage;
  private static int countdown;
  private static int score;

  public static void startGame() {
    board = new DraggablePanel(9, 107, 68, 639, 343, 0, 0, 0);
    hudLabelB = new Widget(-1, 5, -1, 0);
    hudLabelB.setFontIndex(0);
    hudLabelB.setLabel("foo");
    hudLabelA = new Widget(-1, 5, -1, 0);
    hudLabelA.setFontIndex(1);
    hudLabelA.setLabel(StringTable.getString(67));
    hudLabelD = new Widget(-1, 5, -1, 0);
    hudLabelD.setFontIndex(0);
    hudLabelD.setLabel("foo");
    hudLabelC = new Widget(-1, 5, -1, 0);
    hudLabelC.setFontIndex(1);
    hudLabelC.setLabel(StringTable.getString(87));
    hudLabelE = new Widget(-1, 5, -1, 0);
    hudLabelE.setFontIndex(1);
    hudLabelE.setLabel("foo");
    Screen.pushOverlay(board);
    effects = new SpriteSystem(256);
    effects.setCeiling(toFixed16(board.getHeight() << 16));
    hudLabelB.setLabel(" " + NetworkSignInTask.formatThousands(score));
    DraggablePanel.alignElement(hudLabelB, board.getWidth() >> 1, hudLabelB.getY(), 1);
    // The old range is read before commit(), so the comparison below leaves out this round.
    int oldMin = Achievements.getMinValue();
    int oldBest = Achievements.getMaxValue();
    Achievements.commit();
    int best = ((score <= oldBest) ? oldBest : score);
    hudLabelD.setLabel(" " + NetworkSignInTask.formatThousands(best));
    DraggablePanel.alignElement(hudLabelD, board.getWidth() >> 1, hudLabelD.getY(), 1);
    int band;
    // With no history, fixed thresholds choose the band: 9999 gives 3, 10000 gives 2, 50000 gives
    // 1 and 100000 gives 0.
    if (oldBest == 0) {
      band = ((score < 10000) ? 3 : 2);
      if (score >= 50000) {
        band = 1;
      }
      if (score >= 100000) {
        band = 0;
      }
    }
    else {
      if (score < oldMin) {
        band = 3;
      }
      else {
        if (score > oldBest) {
          band = 0;
        }
        else {
          // Otherwise the midpoint of the old range splits bands 1 and 2: with min 2000 and best
          // 8000 the midpoint is 5000, so 6000 gives 1 and 5000 gives 2.
          int mid = oldMin + oldBest;
          band = (score > mid >> 1) ? 1 : 2;
        }
      }
    }
    int base = 0;
    switch (band) {
      case 0:
        base = 80;
      break;
      case 1:
        base = 76;
      break;
      case 2:
        base = 72;
      break;
      default:
        base = 68;
      break;
    }
    // After the first round, one of four message variants is drawn at random, so band 1 picks a
    // string from 76 to 79.
    int slot = (oldBest == 0) ? base : (base + (RandomSource.nextInt() & 3));
    hudLabelE.setLabel(StringTable.getString(slot));
    reset();
  }

  public static void update(int t) {
    // Timers step by a fixed 20 per call, so the initial countdown of 500 lasts 25 calls and each
    // 1000 pause lasts 50.
    if (Screen.getCurrentId() == 8) {
      countdown -= 20;
      switch (stage) {
        case 0:
          if (countdown <= 0) {
            setStage(1);
          }
        break;
        case 1:
          emitSparks(hudLabelA, 64);
          emitSparks(hudLabelB, 64);
          ChannelGroup.mapIndex(3);
          hudLabelA.setStateFlags(1);
          hudLabelB.setStateFlags(1);
          countdown = 1000;
          setStage(5);
        break;
        case 2:
          emitSparks(hudLabelC, 64);
          emitSparks(hudLabelD, 64);
          ChannelGroup.mapIndex(3);
          hudLabelC.setStateFlags(1);
          hudLabelD.setStateFlags(1);
          countdown = 1000;
          setStage(5);
        break;
        case 3:
          emitSparks(hudLabelE, 128);
          ChannelGroup.mapIndex(3);
          hudLabelE.setStateFlags(1);
          setStage(4);
        break;
        // Stage 5 is a pause that returns to the stage after the one that set it, so the reveals
        // run 1, 2, 3 and end in idle stage 4.
        case 5:
          if (countdown <= 0) {
            setStage(previousStage + 1);
          }
        break;
      }
      spawnTimer -= 20;
      // Adding 200 instead of assigning keeps the spawn rhythm at one sparkle every 10 calls.
      if (spawnTimer <= 0) {
        spawnTimer += 200;
        int frame = (RandomSource.nextInt() & 3) + 11;
        int px = toFixed16(board.getWidth() * RandomSource.nextFraction());
        int py = toFixed16(board.getHeight() * RandomSource.nextFraction());
        int vx = 0;
        int vy = 0;
        int life = 1000;
        int scale = 65536;
        int spin = -112;
        int speed = 65536;
        int jitter = 64;
        effects.spawn(frame, life, px, py, vx, vy, scale, spin, speed, jitter, RandomSource.nextFraction(), RandomSource.nextFraction() - 32768 >> 9);
      }
      effects.update(20);
    }
  }

  private static void emitSparks(Widget label, int count) {
    int originX = (int)(((long)label.getX() << 32) / 52428L);
    int originY = (int)(((long)label.getY() << 32) / 52428L);
    for (int i = 0; i < count; i++) {
      // Subtracting 32768 centres the random fraction on zero, so sparks scatter on both sides of
      // the label across its displayed size.
      int px = (int)(((long)((RandomSource.nextFraction() - 32768) * label.getDisplayWidth()) << 16) / 52428L) + originX;
      int py = (int)(((long)((RandomSource.nextFraction() - 32768) * label.getDisplayHeight()) << 16) / 52428L) + originY;
      int vx = (RandomSource.nextFraction() - 32768) * 256 >> 8;
      int vy = -(RandomSource.nextFraction() * 256) >> 8;
      int frame = 6;
      int life = 2500;
      int scale = 65536;
      int spin = -48;
      int speed = 65536;
      int jitter = 320;
      effects.spawn(frame, life, px, py, vx, vy, scale, spin, speed, jitter, RandomSource.nextFraction(), RandomSource.nextFraction() - 32768 >> 9);
    }
  }

  public static void draw() {
    // The board is rebuilt from scratch on every call, including new rule, note and marker
    // widgets.
    board.clearElements();
    int boardW = board.getWidth();
    int boardH = board.getHeight();
    int y = 0;
    int bannerH = hudLabelB.getDisplayHeight();
    board.addElement(hudLabelB, boardW >> 1, (bannerH >> 1) + y, 1);
    board.addElement(hudLabelA, boardW >> 1, (bannerH >> 1) + y, 3);
    // bannerH * 256 >> 8 is just bannerH, so each score row sits one banner height below the last.
    y += (bannerH * 256 >> 8);
    board.addElement(hudLabelD, boardW >> 1, (bannerH >> 1) + y, 1);
    board.addElement(hudLabelC, boardW >> 1, (bannerH >> 1) + y, 3);
    y += (bannerH * 256 >> 8);
    board.addElement(hudLabelE, boardW >> 1, y, 16);
    int textH = hudLabelE.getDisplayHeight();
    // The factor 320/256 adds a quarter extra gap below the message and below the rule.
    y += (textH * 320 >> 8);
    Widget rule = new Widget(3, 4, 186, 1);
    board.addElement(rule, boardW >> 1, y, 16);
    int ruleH = rule.getDisplayHeight();
    y += (ruleH * 320 >> 8);
    Widget note = new Widget(4, 1, 16, 1);
    board.addElement(note, boardW >> 1, y, 16);
    Widget leftErrorMarker = new Widget(12, 1, 17, 1);
    leftErrorMarker.setColor(1);
    board.addElement(leftErrorMarker, 4, boardH - 4, 49);
    Widget rightErrorMarker = new Widget(13, 1, 15, 1);
    rightErrorMarker.setColor(2);
    board.addElement(rightErrorMarker, boardW - 4, boardH - 4, 51);
  }

  public static void setScore(int value) {
    score = value;
  }

  public static void release() {
    effects = null;
    hudLabelE = null;
    hudLabelA = null;
    hudLabelB = null;
    hudLabelC = null;
    hudLabelD = null;
  }

  private static void setStage(int newStage) {
    previousStage = stage;
    stage = newStage;
  }

  private static int toFixed16(int value) {
    // Shifts by 16 and divides by 52428, so 4 becomes 262144 / 52428 = 5; inputs are scaled by
    // about 1.25 into 16.16 form.
    return (int)(((long)value << 16) / 52428L);
  }

  /**
   * Restarts the reveal at stage 0 with a 500 countdown; it uses the labels, so startGame() must
   * have run since the last release().
   */
  public static void reset() {
    spawnTimer = 0;
    stage = 0;
    previousStage = 0;
    countdown = 500;
    hudLabelA.setStateFlags(0);
    hudLabelC.setStateFlags(0);
    hudLabelE.setStateFlags(0);
  }

  public static void render() {
    // release() nulls effects, so nothing is drawn after it even though board remains set.
    if ((board != null) && (effects != null)) {
      effects.drawAt(board.getX(), board.getY());
    }
  }

  public static int getScore() {
    return score;
  }
}
