/*
 * Builds and animates the end-of-game result panel entirely through static state. init() creates
 * the 400×215 container and five text widgets, fills them from the current score and the previous
 * best, commits the score to AchievementTracker, picks a medal text and calls reset(). update()
 * does nothing unless GameState reports state 8. Otherwise it walks a timed stage sequence that
 * highlights each row with sparkles and drips ambient particles. draw() lays out the rows and
 * buttons, and present() draws the particles at the container's position. reset() needs the
 * widgets that init() creates.
 */
package app.game.stage;

import app.facebook.HudDrawer;
import app.game3.ParticlePool;
import app.locale2.Random;
import app.locale2.StringTable;
import app.scroll.ScrollContainer;
import app.scroll.Widget;
import app.ui.scroll.AchievementTracker;
import app.ui.scroll.KeyBindings;

/**
 * 游戏结果
 *
 * 处理游戏结束时向玩家执行信息的转移
 *   - 玩家得分
 *   - 最高得分
 */
public final class ResultScene {
    private static Widget leftPanel;
    private static Widget leftLabel;
    private static Widget rightPanel;
    private static Widget rightLabel;
    private static Widget medalLabel;
    private static ParticlePool particles;
    private static ScrollContainer canvas;
    private static int sparkTimer;
    /**
     * Stage 5 is a shared wait: setStage records previousStage, so the wait resumes at the stage
     * after the one that entered it (1 leads to 2, 2 leads to 3).
     */
    private static int stage;
    private static int previousStage;
    private static int stageTimer;
    private static int score;

    public static void init() {
        int vAlign = 52;
        int x = 40;
        int w = 400;
        int h = 215;
        int maxContent = 0;
        int contentW = 0;
        int contentH = 0;
        canvas = new ScrollContainer(9, x, vAlign, w, h, maxContent, contentW, contentH);
        leftLabel = new Widget(-1, 5, -1, 0);
        leftLabel.setTextColor(0);
        leftLabel.setCaption("foo");

        leftPanel = new Widget(-1, 5, -1, 0);
        leftPanel.setTextColor(1);
        leftPanel.setCaption(StringTable.getString(67));

        rightLabel = new Widget(-1, 5, -1, 0);
        rightLabel.setTextColor(0);
        rightLabel.setCaption("foo");

        rightPanel = new Widget(-1, 5, -1, 0);
        rightPanel.setTextColor(1);
        rightPanel.setCaption(StringTable.getString(87));

        medalLabel = new Widget(-1, 5, -1, 0);
        medalLabel.setTextColor(1);
        medalLabel.setCaption("foo");

        GameState.attach(canvas);
        particles = new ParticlePool(256);
        // toFixed doubles its argument, so the ground line ends up at the container height times
        // 131072.
        particles.setGroundY(toFixed(canvas.getHeight() << 16));

        leftLabel.setCaption(" " + HudDrawer.formatThousands(score));
        ScrollContainer.layoutChild(leftLabel, canvas.getWidth() >> 1, leftLabel.getPosY(), 1);

        // Both records are read before commitScore(), so the tier below compares against the
        // previous results rather than ones that may include this score.
        int prevLow = AchievementTracker.getLowScore();
        int prevHigh = AchievementTracker.getBestScore();
        AchievementTracker.commitScore();

        // The best-score row shows whichever is larger: a score of 12,000 over a previous best of
        // 9,000 shows 12,000.
        int displayed = score > prevHigh ? score : prevHigh;
        rightLabel.setCaption(" " + HudDrawer.formatThousands(displayed));
        ScrollContainer.layoutChild(rightLabel, canvas.getWidth() >> 1, rightLabel.getPosY(), 1);

        int tier = 3;
        boolean isTie = false;
        // With no previous best, the tier comes from fixed thresholds (10,000, 50,000, 100,000),
        // and isTie ends up true in both branches, so no random variant is added.
        if (prevHigh == 0) {
            tier = score < 10000 ? 3 : 2;
            if (score >= 50000) tier = 1;
            if (score >= 100000) {
                tier = 0;
                isTie = true;
            } else {
                isTie = true;
            }
        } else if (score < prevLow) {
            tier = 3;
        } else if (score > prevHigh) {
            tier = 0;
        } else if (score > prevLow + prevHigh >> 1) {
            tier = 1;
        } else {
            tier = 2;
        }

        int textId = 0;
        switch (tier) {
            case 0: textId = 80; break;
            case 1: textId = 76; break;
            case 2: textId = 72; break;
            case 3: textId = 68; break;
        }
        // & 3 adds 0..3 even for a negative random value, so tier 1 picks one of ids 76..79.
        if (!isTie) textId += Random.nextInt() & 3;
        medalLabel.setCaption(StringTable.getString(textId));
        ResultScene.reset();
    }

    public static void update(int dt) {
        if (GameState.getState() != 8) {
            return;
        }
        // Timers tick by a fixed 20 per call regardless of dt: the initial 500 lasts 25 updates
        // and each 1000 wait lasts 50.
        stageTimer -= 20;
        switch (stage) {
            case 0: { // Initial delay
                if (stageTimer <= 0) {
                    setStage(1);
                }
                break;
            }
            case 1: { // Left panel highlight
                emitSparkles(leftPanel, 64);
                emitSparkles(leftLabel, 64);
                KeyBindings.lookup(3);
                leftPanel.setState(1);
                leftLabel.setState(1);
                stageTimer = 1000;
                setStage(5);
                break;
            }
            case 2: { // Right panel highlight
                emitSparkles(rightPanel, 64);
                emitSparkles(rightLabel, 64);
                KeyBindings.lookup(3);
                rightPanel.setState(1);
                rightLabel.setState(1);
                stageTimer = 1000;
                setStage(5);
                break;
            }
            case 3: { // Award medal
                emitSparkles(medalLabel, 128);
                KeyBindings.lookup(3);
                medalLabel.setState(1);
                setStage(4);
                break;
            }
            case 4: { // Finished
                break;
            }
            case 5: { // Timer stage
                if (stageTimer <= 0) {
                    setStage(previousStage + 1);
                }
                break;
            }
        }
        sparkTimer -= 20;
        if (sparkTimer <= 0) {
            // Spawns one ambient particle every 10 updates.
            sparkTimer += 200;
            // Ambient particles use kinds 11..14, start at a random point inside the container and
            // have no initial velocity.
            int kind = 11 + (Random.nextInt() & 3);
            int life = 1000;
            int px = toFixed(canvas.getWidth() * Random.nextFraction());
            int py = toFixed(canvas.getHeight() * Random.nextFraction());
            int vx = 0;
            int vy = 0;
            int accel = 0x10000;
            int drag = -112;
            int scaleBase = 0x10000;
            int spin = 64;
            int phase = Random.nextFraction();
            int rot = Random.nextFraction() - 32768 >> 9;
            particles.spawn(kind, life, px, py, vx, vy, accel, drag, scaleBase, spin, phase, rot);
        }
        particles.update(20);
    }

    private static void emitSparkles(Widget label, int n) {
        int cx = (int)(((long)label.getPosX() << 32) / 32768L);
        int cy = (int)(((long)label.getPosY() << 32) / 32768L);
        for (int i = 0; i < n; i++) {
            int px = (int)(((long)((Random.nextFraction() - 32768) * label.getWidth()) << 16) / 32768L) + cx;
            int py = (int)(((long)((Random.nextFraction() - 32768) * label.getHeight()) << 16) / 32768L) + cy;
            int vx = (Random.nextFraction() - 32768) * 256 >> 8;
            int vy = -(Random.nextFraction() * 256) >> 8;
            particles.spawn(6, 2500, px, py, vx, vy, 0x10000, -48, 0x10000, 320, Random.nextFraction(), Random.nextFraction() - 32768 >> 9);
        }
    }

    public static void draw() {
        // Children are cleared first so repeated draw() calls rebuild the layout instead of
        // stacking duplicates; the caption and button widgets are created anew each time.
        canvas.clearChildren();
        int cw = canvas.getWidth();
        int ch = canvas.getHeight();
        int rowHeight = leftLabel.getHeight();
        int yOffset = 0;

        // Each label and its panel share one row point with different anchors; rowStep shifts up
        // and back by 8, so each row advances exactly rowHeight.
        canvas.addChild(leftLabel, cw >> 1, yOffset + (rowHeight >> 1), 1);
        canvas.addChild(leftPanel, cw >> 1, yOffset + (rowHeight >> 1), 3);
        int rowStep = rowHeight << 8;
        yOffset += rowStep >> 8;

        canvas.addChild(rightLabel, cw >> 1, yOffset + (rowHeight >> 1), 1);
        canvas.addChild(rightPanel, cw >> 1, yOffset + (rowHeight >> 1), 3);
        rowStep = rowHeight << 8;
        yOffset += rowStep >> 8;

        canvas.addChild(medalLabel, cw >> 1, yOffset, 16);
        int medalHeight = medalLabel.getHeight();
        // The medal and caption rows advance by 320/256 of their height, e.g. 50 pixels for a
        // 40-pixel widget.
        yOffset += medalHeight * 320 >> 8;

        Widget caption = new Widget(3, 4, 186, 1);
        canvas.addChild(caption, cw >> 1, yOffset, 16);
        int captionHeight = caption.getHeight();
        yOffset += captionHeight * 320 >> 8;

        canvas.addChild(new Widget(4, 1, 16, 1), cw >> 1, yOffset, 16);

        Widget leftButton = new Widget(12, 1, 17, 1);
        leftButton.setAlpha(1);
        canvas.addChild(leftButton, 3, ch - 3, 49);

        Widget rightButton = new Widget(13, 1, 15, 1);
        rightButton.setAlpha(2);
        canvas.addChild(rightButton, cw - 3, ch - 3, 51);
    }

    public static void setScore(int n) {
        score = n;
    }

    public static void release() {
        particles = null;
        medalLabel = null;
        leftPanel = null;
        leftLabel = null;
        rightPanel = null;
        rightLabel = null;
    }

    private static void setStage(int n) {
        previousStage = stage;
        stage = n;
    }

    private static int toFixed(int h) {
        // Equivalent to h * 2: toFixed(100) is 200.
        return (int)(((long)h << 16) / 32768L);
    }

    public static void reset() {
        sparkTimer = 0;
        stage = 0;
        previousStage = 0;
        // Stage 0 waits 500 units before highlighting the first row, and the next update spawns an
        // ambient particle at once because sparkTimer is 0.
        stageTimer = 500;
        leftPanel.setState(0);
        rightPanel.setState(0);
        medalLabel.setState(0);
    }

    public static void present() {
        if (canvas == null) {
            return;
        }
        // After release() the particle pool is null, so present() draws nothing.
        if (particles == null) {
            return;
        }
        particles.drawAt(canvas.getX(), canvas.getY());
    }

    public static int getScore() {
        return score;
    }
}
