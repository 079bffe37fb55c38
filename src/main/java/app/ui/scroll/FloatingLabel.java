/*
 * Shows one banner at a time from a fixed pool of 16 labels used as a ring queue. spawn fills the
 * slot at nextFree, and update and draw act only on the label at playIndex. A shown label moves
 * through state 1 (progress rising), state 2 (hold while its timer runs down, with particles for
 * kind 2) and state 3 (progress falling), then to state 0 (free), after which playIndex moves on.
 * init must run first, and the shared particle mixer is updated and drawn on every call, even when
 * the queue is empty.
 */
package app.ui.scroll;

import app.facebook.HudDrawer;
import game.app.core.platform.graphics.FixedMath;
import app.locale2.Random;
import app.locale2.TrigTables;
import app.game3.ParticlePool;
import app.scroll.TextBlock;

public final class FloatingLabel {
    private static int poolSize;
    private static FloatingLabel[] pool;
    private static int nextFree;
    private static int playIndex;
    /**
     * Particle pool shared by all labels, created with capacity 64.
     */
    private static ParticlePool mixer;
    private int kind;
    private int x;
    private int y;
    private boolean soundPending;
    private int soundId;
    /**
     * Show progress in 16.16 fixed point, from 0 to 65536; draw turns it into the vertical slide.
     */
    private int volume;
    /**
     * Particle spawns left in the hold state; spawn sets step to 360 / 40 = 9, so cursor takes the
     * values 0, 9, …, 351 across the spawns.
     */
    private int remainingFrames;
    private int cursor;
    private int step;
    private int state;
    private int timer;
    private TextBlock sprite;

    private FloatingLabel() {
        this.state = 0;
        this.timer = 0;
        this.sprite = null;
    }

    public static void init() {
        poolSize = 16;
        pool = new FloatingLabel[poolSize];
        nextFree = 0;
        playIndex = 0;
        mixer = new ParticlePool(64);
        mixer.setGroundY(20971520);
        FixedMath.setAnchor(193, 1);
        for (int i = 0; i < poolSize; i++) {
            pool[i] = new FloatingLabel();
        }
    }

    public static void update(int elapsed) {
        // The queue is empty exactly when the two indices are equal.
        if (playIndex != nextFree) {
            FloatingLabel label = pool[playIndex];
            // The sound plays once, on the first update after the spawn; a negative id skips it,
            // and KeyBindings.lookup plays it only while the sound bit is set.
            if (label.soundPending) {
                label.soundPending = false;
                if (label.soundId >= 0) {
                    KeyBindings.lookup(label.soundId);
                }
            }
            switch (label.state) {
                case 1:
                    // 65536 / 2600 is about 25.2, so the rise takes 26 updates before the hold
                    // begins.
                    label.volume += 2600;
                    if (label.volume >= 65536) {
                        label.volume = 65536;
                        label.state = 2;
                        break;
                    }
                    break;
                case 2:
                    boolean fired = false;
                    if (label.remainingFrames > 0) {
                        fired = true;
                        label.remainingFrames--;
                    }
                    // From the timer of 5000, 250 steps of 20 reach exactly 0, so state 3 starts
                    // on the 251st hold update; particles fire on the first 40 of those updates.
                    label.timer -= 20;
                    if (label.timer < 0) {
                        label.timer = 0;
                        label.state = 3;
                    }
                    if (label.kind == 2 && fired) {
                        int scale = FixedMath.getWidth(182);
                        int width = FixedMath.getWidth(193);
                        // Particles start at the left edge of image 193 plus 96/256 of image 182's
                        // width.
                        int startX = label.x - (width >> 1) + ((scale * 96) >> 8);
                        // The << 15 and / 32768 cancel each other, so each offset is the table
                        // value times image 182's width.
                        int dx = (int) (((long) TrigTables.sin(label.cursor) * scale << 15) / 32768L);
                        int dy = (int) (((long) TrigTables.cos(label.cursor) * scale << 15) / 32768L);
                        // Moves startX into the pool's coordinate scale: << 32 followed by / 32768
                        // is the same as multiplying by 131072.
                        int originX = (int) (((long) startX << 32) / 32768L);
                        mixer.spawn(6, 1000, dx + originX, dy + 7340032, 0, 0, 65536, -128, 65536, 144, Random.next(), (Random.next() - 32768) >> 8);
                        label.cursor += label.step;
                    }
                    break;
                case 3:
                    label.volume -= 2600;
                    if (label.volume <= 0) {
                        label.volume = 0;
                        label.state = 0;
                        break;
                    }
                    break;
                default:
                    break;
            }
            // playIndex advances only after the label is back in state 0, so queued labels wait
            // until the current one finishes.
            if (!pool[playIndex].isAlive()) {
                playIndex++;
                if (playIndex >= poolSize) {
                    playIndex = 0;
                }
            }
        }
        mixer.update(20);
    }

    public static boolean spawn(String text) {
        // A spawn is refused if the slot is busy or if taking it would make nextFree reach
        // playIndex. One slot always stays empty, which keeps equal indices meaning empty, so at
        // most 15 labels can queue.
        if (!pool[nextFree].isAlive() && (nextFree + 1) % poolSize != playIndex) {
            FloatingLabel label = pool[nextFree];
            nextFree++;
            int scale = FixedMath.getWidth(182);
            label.sprite = new TextBlock(text, 2, 266 - ((scale * 232) >> 8), 33, 0, 2);
            label.remainingFrames = 40;
            label.cursor = 0;
            label.step = 360 / label.remainingFrames;
            label.soundPending = true;
            label.kind = 2;
            label.state = 1;
            label.timer = 5000;
            label.soundId = 22;
            label.x = 240;
            label.y = 0;
            // nextFree wraps to 0 at the pool's end.
            if (nextFree >= poolSize) {
                nextFree = 0;
            }
            return true;
        }
        return false;
    }

    public static void draw() {
        boolean visible = nextFree != playIndex;
        if (visible) {
            FloatingLabel label = pool[playIndex];
            if (label.isAlive() && label.sprite != null) {
                int offset;
                switch (label.kind) {
                    case 0:
                        // Each kind has a negative offset, which is the far end of the vertical
                        // slide.
                        offset = -(label.sprite.getTextHeight() + FixedMath.getHeight(138));
                        break;
                    case 1:
                        offset = -FixedMath.getHeight(193);
                        break;
                    case 2:
                        offset = -((FixedMath.getHeight(193) * 384) >> 8);
                        break;
                    default:
                        offset = 0;
                        break;
                }
                // Slide in from above as the volume ramps up
                int t = 90 - ((label.volume * 90) >> 16);
                // Progress 0 gives t = 90 and progress 65536 gives t = 0. drawY equals offset when
                // sin(t) is zero and moves by sin(t) times -offset, shifted down by 16 bits.
                int drawY = ((TrigTables.sin(t) * (0 - offset)) >> 16) + offset + 0;
                int width = label.sprite.getWidth();
                switch (label.kind) {
                    case 0:
                        int x = label.x;
                        int textHeight = label.sprite.getTextHeight();
                        int tile = FixedMath.getWidth(135);
                        // Rounds the frame width up to a whole number of tiles; for example, width
                        // 50 with tile 16 gives 64.
                        int tiledWidth = ((width + tile) - 1) / tile * tile;
                        HudDrawer.drawFrame(1, x - (tiledWidth >> 1), drawY, tiledWidth, textHeight);
                        label.sprite.draw(x - (label.sprite.getWidth() >> 1), drawY);
                        break;
                    case 1:
                        x = label.x;
                        FixedMath.draw(193, x, drawY);
                        TextBlock sprite = label.sprite;
                        int left = x - (sprite.getWidth() >> 1);
                        drawY += 39;
                        sprite.draw(left, drawY);
                        break;
                    case 2:
                        x = label.x;
                        int scale = FixedMath.getWidth(182);
                        int iconWidth = FixedMath.getWidth(193);
                        int startX = (x - (iconWidth >> 1)) + ((scale * 96) >> 8);
                        int textY = drawY + 56;
                        FixedMath.draw(193, x, drawY);
                        FixedMath.draw(182, startX, textY);
                        FixedMath.draw(183, startX, textY);
                        // The text sits 248/256 of image 182's width right of the icon's left edge
                        // and 39 below drawY.
                        label.sprite.draw((x - (iconWidth >> 1)) + ((scale * 248) >> 8), drawY + 39);
                        break;
                    default:
                        break;
                }
            }
        }
        // Particles are drawn on every call, even when no label is visible.
        mixer.drawAt(0, 0);
    }

    /**
     * State 0 marks a free slot that spawn can reuse.
     */
    private boolean isAlive() {
        return this.state != 0;
    }
}
