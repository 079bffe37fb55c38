/*
 * Builds and animates the end-of-round result panel. show creates the score, best and rank texts,
 * calls Score.commit and picks a rank message, and layout places them on the panel. While
 * StageManager reports screen 8, update steps a timed reveal of the score row, then the best row,
 * then the rank, with spark bursts, and a timer spawns ambient particles. setScore must run before
 * show, and show before layout, update or reset, which use the controls it creates.
 */
package game.stage;

import app.effects2.ParticlePool;
import app.social.flow.Joypad;
import app.social.flow.Score;
import app.ui.widget2.Control;
import app.ui.widget2.ScrollPanel;
import app.util.LcgRandom;
import app.util.StringTable;
import app.network.social.ReportScoreAction;

public final class ResultScreen {
    private static ScrollPanel screen;
    private static Control leftBanner;
    private static Control scoreText;
    private static Control rightBanner;
    private static Control bestText;
    private static Control rankText;
    private static int sparkTimer;
    private static int phase;
    private static int previousPhase;
    private static int countdown;
    private static int score;
    private static ParticlePool particles;

    public static void show() {
        screen = new ScrollPanel(9, 240, 161, 800, 430, 0, 0, 0);
        scoreText = new Control(-1, 5, -1, 0);
        scoreText.setTextStyle(0);
        scoreText.setTextAndSize("foo");
        leftBanner = new Control(-1, 5, -1, 0);
        leftBanner.setTextStyle(1);
        leftBanner.setTextAndSize(StringTable.getString(67));
        bestText = new Control(-1, 5, -1, 0);
        bestText.setTextStyle(0);
        bestText.setTextAndSize("foo");
        rightBanner = new Control(-1, 5, -1, 0);
        rightBanner.setTextStyle(1);
        rightBanner.setTextAndSize(StringTable.getString(87));
        rankText = new Control(-1, 5, -1, 0);
        rankText.setTextStyle(1);
        rankText.setTextAndSize("foo");
        StageManager.attach(screen);
        particles = new ParticlePool(256);
        // The shift and the division cancel in fixedToInt, so the bound is the panel height
        // shifted into 16.16.
        particles.setBounds(fixedToInt(screen.getHeight() << 16));
        scoreText.setTextAndSize(" " + ReportScoreAction.formatThousands(score));
        ScrollPanel.layoutChild(scoreText, screen.getWidth() >> 1, scoreText.getY(), 1);
        // Min and max are read before the commit, so the rank compares against the values recorded
        // before it.
        int worst = Score.getMin();
        int best = Score.getMax();
        Score.commit();
        // The best row shows this score when it beats the recorded best.
        int shownBest = score > best ? score : best;
        bestText.setTextAndSize(" " + ReportScoreAction.formatThousands(shownBest));
        ScrollPanel.layoutChild(bestText, screen.getWidth() >> 1, bestText.getY(), 1);
        int rank;
        boolean firstResult = false;
        // A best of 0 means no earlier result: under 10000 gets rank 3, 10000 and up rank 2, 50000
        // and up rank 1, 100000 and up rank 0, so 60000 gives rank 1.
        if (best == 0) {
            rank = score < 10000 ? 3 : 2;
            if (score >= 50000) {
                rank = 1;
            }

            if (score >= 100000) {
                rank = 0;
                firstResult = true;
            } else {
                firstResult = true;
            }
        } else if (score < worst) {
            rank = 3;
        } else if (score > best) {
            rank = 0;
        } else if (score > worst + best >> 1) {
            rank = 1;
        } else {
            rank = 2;
        }

        // Each rank owns four consecutive message ids, starting at 80, 76, 72 or 68.
        int textId;
        switch (rank) {
            case 0:
                textId = 80;
                break;
            case 1:
                textId = 76;
                break;
            case 2:
                textId = 72;
                break;
            default:
                textId = 68;
        }

        // With earlier results on record, one of four message variants is picked at random
        if (!firstResult) {
            textId += LcgRandom.nextByte() & 3;
        }

        rankText.setTextAndSize(StringTable.getString(textId));
        reset();
    }

    public static void update(int elapsed) {
        if (StageManager.getCurrentId() == 8) {
            // The step is a fixed 20 per call whatever elapsed holds, so the first 500 countdown
            // lasts 25 calls and each 1000 pause lasts 50.
            countdown -= 20;
            // Phases run 0 wait, 1 score row, pause, 2 best row, pause, 3 rank, then 4, which has
            // no case and ends the reveal; phase 5 waits and then resumes at previousPhase + 1.
            switch (phase) {
                case 0:
                    if (countdown <= 0) {
                        setPhase(1);
                    }
                    break;
                case 1:
                    emitSparks(leftBanner, 64);
                    emitSparks(scoreText, 64);
                    // The result of Joypad.readButton is not used here.
                    Joypad.readButton(3);
                    leftBanner.setStyle(1);
                    scoreText.setStyle(1);
                    countdown = 1000;
                    setPhase(5);
                    break;
                case 2:
                    emitSparks(rightBanner, 64);
                    emitSparks(bestText, 64);
                    Joypad.readButton(3);
                    rightBanner.setStyle(1);
                    bestText.setStyle(1);
                    countdown = 1000;
                    setPhase(5);
                    break;
                case 3:
                    emitSparks(rankText, 128);
                    Joypad.readButton(3);
                    rankText.setStyle(1);
                    setPhase(4);
                    break;
                case 5:
                    if (countdown <= 0) {
                        setPhase(previousPhase + 1);
                    }
            }

            sparkTimer -= 20;
            // One ambient particle comes every 200 units, which is every 10 calls, with a kind
            // from 11 to 14.
            if (sparkTimer <= 0) {
                sparkTimer += 200;
                int kind = LcgRandom.nextByte() & 3;
                int x = screen.getWidth() * LcgRandom.nextShort();
                int y = screen.getHeight() * LcgRandom.nextShort();
                int angle = LcgRandom.nextShort();
                particles.spawn(kind + 11, 1000, fixedToInt(x), fixedToInt(y), 0, 0, 65536, -112, 65536, 64, angle, LcgRandom.nextShort() - 32768 >> 9);
            }

            particles.advance(20);
        }
    }

    private static void emitSparks(Control source, int count) {
        // Shifting left 32 and dividing by 65536 puts the control's position into 16.16.
        int centerX = (int) (((long) source.getX() << 32) / 65536L);
        int centerY = (int) (((long) source.getY() << 32) / 65536L);

        for (int n = 0; n < count; ++n) {
            int offsetX = LcgRandom.nextShort() - 32768;
            int offsetY = LcgRandom.nextShort() - 32768;
            // The random offset, centered by subtracting 32768, is multiplied by the control's
            // size; the shift and the division cancel.
            int x = (int) (((long) (offsetX * source.getWidth()) << 16) / 65536L) + centerX;
            int y = (int) (((long) (offsetY * source.getHeight()) << 16) / 65536L) + centerY;
            int speedRandom = LcgRandom.nextShort() - 32768;
            int liftRandom = LcgRandom.nextShort();
            // Multiplying by 256 and shifting right 8 cancel each other; the lift is negated, so
            // vertical speed has the opposite sign to the random value.
            int velocityX = speedRandom * 256 >> 8;
            int velocityY = -(liftRandom * 256) >> 8;
            particles.spawn(6, 2500, x, y, velocityX, velocityY, 65536, -48, 65536, 320, LcgRandom.nextShort(), LcgRandom.nextShort() - 32768 >> 9);
        }

    }

    public static void layout() {
        screen.clear();
        int width = screen.getWidth();
        int height = screen.getHeight();
        int rowHeight = scoreText.getHeight();
        int top = 0;
        int firstRow = 0 + (rowHeight >> 1);
        screen.addChild(scoreText, width >> 1, firstRow, 1);
        screen.addChild(leftBanner, width >> 1, firstRow, 3);
        // Rows are one text height apart, since * 256 >> 8 cancels: with a height of 40, the rows
        // sit at 20 and 60 and the rank at 80.
        int secondTop = (rowHeight * 256 >> 8) + top;
        int secondRow = secondTop + (rowHeight >> 1);
        screen.addChild(bestText, width >> 1, secondRow, 1);
        screen.addChild(rightBanner, width >> 1, secondRow, 3);
        int rankY = (rowHeight * 256 >> 8) + secondTop;
        screen.addChild(rankText, width >> 1, rankY, 16);
        // The gaps below the rank and the hint are 320/256, that is 1.25 times the control above:
        // a 40-high rank puts the hint at 130.
        int hintY = rankY + (rankText.getHeight() * 320 >> 8);
        Control item = new Control(3, 4, 186, 1);
        screen.addChild(item, width >> 1, hintY, 16);
        int buttonY = hintY + (item.getHeight() * 320 >> 8);
        Control centerButton = new Control(4, 1, 16, 1);
        screen.addChild(centerButton, width >> 1, buttonY, 16);
        item = new Control(12, 1, 17, 1);
        item.setTint(1);
        screen.addChild(item, 6, height - 6, 49);
        Control rightButton = new Control(13, 1, 15, 1);
        rightButton.setTint(2);
        screen.addChild(rightButton, width - 6, height - 6, 51);
    }

    public static void setScore(int value) {
        score = value;
    }

    public static void hide() {
        // screen stays set, so redraw checks particles before drawing.
        particles = null;
        rankText = null;
        leftBanner = null;
        scoreText = null;
        rightBanner = null;
        bestText = null;
    }

    private static void setPhase(int next) {
        previousPhase = phase;
        phase = next;
    }

    private static int fixedToInt(int value) {
        return (int) (((long) value << 16) / 65536L);
    }

    /**
     * Rewinds the reveal to phase 0 with a countdown of 500; show calls it once the controls
     * exist.
     */
    public static void reset() {
        sparkTimer = 0;
        phase = 0;
        previousPhase = 0;
        countdown = 500;
        leftBanner.setStyle(0);
        rightBanner.setStyle(0);
        rankText.setStyle(0);
    }

    public static void redraw() {
        if (screen != null && particles != null) {
            particles.drawAtScreen(screen.getX(), screen.getY());
        }

    }

    public static int getScore() {
        return score;
    }
}
