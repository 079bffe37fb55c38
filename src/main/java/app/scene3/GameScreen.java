/*
 * Runs an end-of-level results screen. init() fills the score captions, picks a footer message
 * from how the score compares with earlier scores, and resets the reveal sequence. tick() then
 * reveals the caption pairs and the footer one after another, each with a particle burst and a
 * sound, while also spawning ambient particles. draw() rebuilds the stage layout from scratch, and
 * present() keeps the particle origin on the stage. All state is static, so init() must run before
 * reset(), tick() or draw().
 */
package app.scene3;

import app.effects.particles.Emitter;
import app.network.social.AuthenticateTask;
import app.sound3.Scores;
import app.sound3.SfxPlayer;
import app.tables.Random;
import app.tables.StringTable;
import app.ui.widget.LayoutPanel;
import app.ui.widget.UiElement;

public final class GameScreen {
    private static UiElement caption1;
    private static UiElement caption0;
    private static UiElement caption3;
    private static UiElement caption2;
    private static UiElement footer;
    private static Emitter particles;
    private static LayoutPanel stage;
    private static int spawnTimer;
    private static int phase;
    private static int previousPhase;
    private static int countdown;
    private static int score;

    public static void init() {
        stage = new LayoutPanel(9, 160, 98, 639, 343, 0, 0, 0);
        (caption0 = new UiElement(-1, 5, -1, 0)).setFontIndex(0);
        caption0.setLabel("foo");
        (caption1 = new UiElement(-1, 5, -1, 0)).setFontIndex(1);
        caption1.setLabel(StringTable.getString(67));
        (caption2 = new UiElement(-1, 5, -1, 0)).setFontIndex(0);
        caption2.setLabel("foo");
        (caption3 = new UiElement(-1, 5, -1, 0)).setFontIndex(1);
        caption3.setLabel(StringTable.getString(87));
        (footer = new UiElement(-1, 5, -1, 0)).setFontIndex(1);
        footer.setLabel("foo");
        LevelScene.setStage(stage);
        (particles = new Emitter(256)).setLimit(toFixed(stage.getHeight() << 16));
        caption0.setLabel(" " + AuthenticateTask.formatWithSeparators(score));
        LayoutPanel.alignChild(caption0, stage.getWidth() >> 1, caption0.getOffsetY(), 1);
        // Best and worst are read before commit() folds in any pending score, so the comparisons
        // below see only earlier results.
        int worst = Scores.getWorstScore();
        int best = Scores.getBestScore();
        Scores.commit();
        // The second caption shows the larger of this score and the earlier best.
        int shown = score > best ? score : best;
        caption2.setLabel(" " + AuthenticateTask.formatWithSeparators(shown));
        LayoutPanel.alignChild(caption2, stage.getWidth() >> 1, caption2.getOffsetY(), 1);
        int tier;
        boolean randomize;
        // With no earlier best, the tier comes from fixed thresholds: below 10000 gives 3,
        // 10000–49999 gives 2, 50000–99999 gives 1, and 100000 or more gives 0. Otherwise the
        // score is ranked against the earlier worst and best, with tier 1 above their midpoint.
        // For example, worst 1000, best 5000 and score 4000 give 4000 > 3000, so tier 1.
        if (best == 0) {
            tier = score < 10000 ? 3 : 2;
            if (score >= 50000) {
                tier = 1;
            }
            if (score >= 100000) {
                tier = 0;
                randomize = true;
            } else {
                randomize = true;
            }
        } else if (score < worst) {
            tier = 3;
            randomize = false;
        } else if (score > best) {
            tier = 0;
            randomize = false;
        } else if (score > (worst + best) >> 1) {
            tier = 1;
            randomize = false;
        } else {
            tier = 2;
            randomize = false;
        }

        // Each tier owns four consecutive string ids starting at its base, from 80 for tier 0 down
        // to 68 for tier 3.
        int base;
        switch (tier) {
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
        // When randomize is set the base entry is used as is. Otherwise Random.nextInt() & 3 picks
        // one of the tier's four entries, so tier 1 gives 76 to 79.
        int index = randomize ? base : base + (Random.nextInt() & 3);
        footer.setLabel(StringTable.getString(index));
        reset();
    }

    /**
     * Only runs while the level kind is 8, and always advances time by a fixed 20 regardless of
     * ticks.
     */
    public static void tick(int ticks) {
        if (LevelScene.getKind() == 8) {
            countdown -= 20;
            // Phase 0 waits out the initial 500, and phases 1, 2 and 3 reveal the score pair, the
            // best pair and the footer. Phase 5 waits 1000, then moves to the phase after the one
            // setPhase() recorded. For example, phase 1 switches to 5 with previousPhase 1, so the
            // wait ends in phase 2, and phase 3 ends in phase 4, which does nothing.
            switch (phase) {
                case 0:
                    if (countdown <= 0) {
                        setPhase(1);
                    }
                    break;
                case 1: {
                    burst(caption1, 64);
                    burst(caption0, 64);
                    SfxPlayer.lookupSound(3);
                    caption1.setState(1);
                    caption0.setState(1);
                    countdown = 1000;
                    setPhase(5);
                    break;
                }
                case 2: {
                    burst(caption3, 64);
                    burst(caption2, 64);
                    SfxPlayer.lookupSound(3);
                    caption3.setState(1);
                    caption2.setState(1);
                    countdown = 1000;
                    setPhase(5);
                    break;
                }
                case 3: {
                    burst(footer, 128);
                    SfxPlayer.lookupSound(3);
                    footer.setState(1);
                    setPhase(4);
                    break;
                }
                case 5:
                    if (countdown <= 0) {
                        setPhase(previousPhase + 1);
                    }
                    break;
                default:
                    break;
            }

            // Every 200 time units (ten calls) one ambient particle of type 11 to 14 is emitted at
            // a random point scaled across the stage. Adding 200 rather than assigning it keeps
            // any overshoot.
            if ((spawnTimer -= 20) <= 0) {
                spawnTimer += 200;
                particles.emit((Random.nextInt() & 3) + 11, 1000, toFixed(stage.getWidth() * Random.nextShort()), toFixed(stage.getHeight() * Random.nextShort()), 0, 0, 65536, -112, 65536, 64, Random.nextShort(), (Random.nextShort() - 32768) >> 9);
            }
            particles.update(20);
        }
    }

    /**
     * Scatters count particles around the element's offset. The base offset and the random spread,
     * Random.nextShort() − 32768 times the element's size, are both divided by 52428 after
     * shifting, the same scaling toFixed applies.
     */
    private static void burst(UiElement target, int count) {
        int baseX = (int) (((long) target.getOffsetX() << 32) / 52428L);
        int baseY = (int) (((long) target.getOffsetY() << 32) / 52428L);

        for (int n = 0; n < count; ++n) {
            int x = (int) (((long) ((Random.nextShort() - 32768) * target.getWidth()) << 16) / 52428L) + baseX;
            int y = (int) (((long) ((Random.nextShort() - 32768) * target.getHeight()) << 16) / 52428L) + baseY;
            int vx = (Random.nextShort() - 32768) * 256 >> 8;
            int vy = -(Random.nextShort() * 256) >> 8;
            particles.emit(6, 2500, x, y, vx, vy, 65536, -48, 65536, 320, Random.nextShort(), (Random.nextShort() - 32768) >> 9);
        }
    }

    public static void setScore(int s) {
        score = s;
    }

    public static void clear() {
        particles = null;
        footer = null;
        caption1 = null;
        caption0 = null;
        caption3 = null;
        caption2 = null;
    }

    /**
     * Records the phase being left, which phase 5 uses to know where to continue.
     */
    private static void setPhase(int newPhase) {
        previousPhase = phase;
        phase = newPhase;
    }

    // Divides by 0.8 in 16.16 fixed point (52428 / 65536).
    private static int toFixed(int value) {
        return (int) (((long) value << 16) / 52428L);
    }

    /**
     * Dereferences the captions, so it must follow init() and precede clear(). Captions 0 and 2
     * keep their state.
     */
    public static void reset() {
        spawnTimer = 0;
        phase = 0;
        previousPhase = 0;
        countdown = 500;
        caption1.setState(0);
        caption3.setState(0);
        footer.setState(0);
    }

    /**
     * Rebuilds the whole stage on every call. Each caption pair shares one spot with alignments 1
     * and 3, and the next row starts one caption height lower. The footer and the badge each push
     * the next row down by 320/256 of their height, so a 40-pixel footer moves it 50 pixels. New
     * badge, mark and corner elements are created on each call.
     */
    public static void draw() {
        stage.clear();
        int width = stage.getWidth();
        int height = stage.getHeight();
        int captionH = caption0.getHeight();
        int offset = 0;
        stage.addChild(caption0, width >> 1, (captionH >> 1) + 0, 1);
        stage.addChild(caption1, width >> 1, (captionH >> 1) + 0, 3);
        offset += (captionH * 256 >> 8) + 0;
        stage.addChild(caption2, width >> 1, (captionH >> 1) + offset, 1);
        stage.addChild(GameScreen.caption3, width >> 1, (captionH >> 1) + offset, 3);
        offset += captionH * 256 >> 8;
        stage.addChild(footer, width >> 1, offset, 16);
        offset += footer.getHeight() * 320 >> 8;
        UiElement badge = new UiElement(3, 4, 186, 1);
        stage.addChild(badge, width >> 1, offset, 16);
        offset += badge.getHeight() * 320 >> 8;
        UiElement mark = new UiElement(4, 1, 16, 1);
        stage.addChild(mark, width >> 1, offset, 16);
        UiElement corner1 = new UiElement(12, 1, 17, 1);
        corner1.setColor(1);
        stage.addChild(corner1, 4, height - 4, 49);
        UiElement corner2 = new UiElement(13, 1, 15, 1);
        corner2.setColor(2);
        stage.addChild(corner2, width - 4, height - 4, 51);
    }

    /**
     * Does nothing until init() has made the stage and emitter, or after clear() has dropped the
     * emitter.
     */
    public static void present() {
        if (stage != null && particles != null) {
            particles.setOrigin(stage.getX(), stage.getY());
        }
    }

    public static int getScore() {
        return score;
    }
}
