package app.scene;

import app.data.AngleTable;
import app.data.RandomSource;
import app.effects.SpriteSystem;
import app.render.Canvas;
import app.social.facebook2.NetworkSignInTask;
import app.ui.WrappedText;

/**
 *  A class which manages game text.
 */
public final class EffectPool {

    /** The text states. */
    private static final int STATE_NONE = 0;
    /**
     * An item moves INIT, WAIT, TERM, then NONE, and only NONE counts as inactive. Fade runs from
     * 0 to 65536 at 2600 per update, so each sweep takes 26 updates.
     */
    private static final int STATE_INIT = 1;
    private static final int STATE_WAIT = 2;
    private static final int STATE_TERM = 3;

    /** The text item pool. */
    private static EffectPool[] pool;

    /** The sprite canvas. */
    private static SpriteSystem canvas;

    /** The current spawn index. */
    private static int spawnIndex;

    /** The current update index. */
    private static int updateIndex;

    /** The pool size. */
    private static int poolSize;

    /** The current state of this text item. */
    private int state = STATE_NONE;

    /** The layout of this text item. */
    private int layout;

    /** The current alpha indicator. */
    private int fade;

    /** The state timer. */
    private int timer = 0;

    /** The anchor X coordinate of the text item. */
    private int centerX;

    /** The anchor Y coordinate of the text item. */
    private int offsetY;

    /** The text label of this text item. */
    private WrappedText label = null;

    /** The animation angle of the text item. */
    private int angle;

    /** The animation frame count. */
    private int frames;

    /** The angle increment per frame. */
    private int angleStep;

    /** The flag indicator. */
    private boolean needsInit;

    /** The sound index. */
    private int soundId;

    /** Private constructor to disallow external construction. */
    private EffectPool() {
        return;
    }

    /**
     * Initializes the text item pool.
     */
    public static void init() {

        // Create UI pool.
        poolSize = 16;
        // The pool is a ring. spawnIndex is the next slot to fill, updateIndex is the oldest
        // pending item, and equal indices with an inactive oldest slot are read as nothing pending.
        pool = new EffectPool[poolSize];

        // Reset spawn/update index.
        spawnIndex = 0;
        updateIndex = 0;

        // Create sprite canvas.
        canvas = new SpriteSystem(64);
        // The ceiling is 480 in 16.16 fixed point.
        canvas.setCeiling(480 << 16);

        // Load data.
        Canvas.set(193, 1);

        // Initialize pool slots.
        for (int i = 0; i < poolSize; i++) {
            // Every slot is allocated once here, and spawn reuses slots instead of allocating.
            pool[i] = new EffectPool();
        }
    }

    /**
     * Updates all active text items.
     * 
     * @param dt the time increment.
     */
    public static void update(int dt) {

        // If there are active text items...
        if (updateIndex != spawnIndex || pool[updateIndex].isActive()) {

            // Get current text item.
            EffectPool text = pool[updateIndex];

            // Check to reset animation.
            if (text.needsInit) {

                // Initialize text item.
                text.needsInit = false;

                // If there is sound index set, release it.
                if (text.soundId >= 0) {
                    // This runs once, on the first update after spawn. A negative soundId skips
                    // the call.
                    Camera.release(text.soundId);
                }
            }

            // Update text item.
            switch (text.state) {

                // Sweep in the text item.
                case STATE_INIT: {

                    // Update fade.
                    text.fade += 2600;

                    // If text item should change state...
                    if (text.fade >= 256 * 256) {

                        // Clamp fade value.
                        text.fade = 256 * 256;

                        // Update state.
                        text.state = STATE_WAIT;
                    }
                    break;
                }

                // Gently animate the text item and check timer.
                case STATE_WAIT: {

                    // WAIT lasts while the timer stays non-negative. From 5000 at 20 per update
                    // that is 251 updates, and particles use only the first 40 of them.
                    boolean animateFrame = false;
                    // While frames remain, one particle spawns per update, and the angle advances
                    // 40 × 9 = 360 in total.
                    if (text.frames > 0) {
                        text.frames--;
                        animateFrame = true;
                    }

                    // Update timer.
                    text.timer -= 20;

                    // If text item should change state...
                    if (text.timer < 0) {

                        // Reset timer.
                        text.timer = 0;

                        // Update state.
                        text.state = STATE_TERM;
                    }

                    // Check to spawn animation particle.
                    if (text.layout == 2 && animateFrame) {

                        // Get the scaling factor.
                        int scale = Canvas.get(182);

                        // Get the image width.
                        int imageWidth = Canvas.get(193);

                        // Compute the adjusted X coordinate.
                        int adjustX = text.centerX - (imageWidth >> 1) + ((96 * scale) >> 8);

                        // Compute the position.
                        int px = (int) (((long) AngleTable.cos(text.angle) * scale << 15) / 52428L);
                        int py = (int) (((long) AngleTable.sin(text.angle) * scale << 15) / 52428L);
                        // The long cast matters here because an int shifted by 32 would be shifted
                        // by 0.
                        int baseX = (int) (((long) adjustX << 32) / 52428L);

                        // Spawn animation particle.
                        canvas.spawn(6, 1000, px + baseX, py + 7290991, 0, 0, 0x10000, -128, 0x10000, 144,
                                RandomSource.next(), (RandomSource.next() - 32768) >> 8);

                        // Increase angle.
                        text.angle += text.angleStep;
                    }
                    break;
                }

                // Sweep out the text item.
                case STATE_TERM: {

                    // Update fade.
                    text.fade -= 2600;

                    // If text item should change state...
                    if (text.fade <= 0) {

                        // Clamp fade value.
                        text.fade = 0;

                        // Update state.
                        text.state = STATE_NONE;
                    }
                    break;
                }
            }

            // If the current text item has been deactivated...
            if (!pool[updateIndex].isActive()) {

                // Increase update index.
                updateIndex++;

                // Check to wraparound.
                if (updateIndex >= poolSize) {
                    // Wrap around the ring.
                    updateIndex = 0;
                }
            }
        }

        // Update canvas.
        canvas.update(20);
    }

    /**
     * Spawns a text item with the specified label.
     * 
     * @param label the text item label.
     * @return {@code true} if the text item was spawned, {@code false} otherwise.
     */
    public static boolean spawn(String label) {

        // If the target item is not active...
        if (!pool[spawnIndex].isActive()) {

            // Get current text item.
            EffectPool text = pool[spawnIndex++];

            // Compute the image scaling factor.
            int scale = Canvas.get(182);

            // Initialize text label.
            text.label = new WrappedText(label, 2, (425 - ((232 * scale) >> 8)), 53, 0, 2);

            // Initialize animation fields.
            text.frames = 40;
            text.angle = 0;
            // Integer division gives 9. Frames must divide 360 for the particle sweep to close a
            // full turn.
            text.angleStep = 360 / text.frames;

            // Reset animation.
            text.needsInit = true;

            // Set layout.
            text.layout = 2;

            // Activate text item.
            text.state = STATE_INIT;

            // Display timer.
            text.timer = 5000;

            // Set sound index.
            text.soundId = 22;

            // Set anchor coordinates.
            text.centerX = 427;
            text.offsetY = 0;

            // Reset the spawn index.
            if (spawnIndex >= poolSize) {
                spawnIndex = 0;
            }

            // Return success.
            return true;
        }

        // Return failure, target text item already active.
        return false;
    }

    /**
     * Draws all active text items.
     */
    public static void draw() {

        // If there are any active text items...
        if (spawnIndex != updateIndex || pool[updateIndex].isActive()) {

            // Get current text item.
            EffectPool text = pool[updateIndex];

            // If the text item is active and has a label...
            if (text.isActive() && text.label != null) {

                // Compute start Y coordinate.
                int startY = 0;
                switch (text.layout) {
                    case 0:
                        // Each start offset is negative, so the label begins above its rest
                        // position and eases to y = 0 as fade reaches 65536.
                        startY = -(text.label.getTextHeight() + Canvas.getSize(138));
                        break;
                    case 1:
                        startY = -Canvas.getSize(193);
                        break;
                    case 2:
                        // The factor 384/256 places layout 2 one and a half image heights above
                        // rest.
                        startY = -((Canvas.getSize(193) * 384) >> 8);
                        break;
                }

                // Compute Y coordinate, easing from the start towards zero.
                int y = (startY + ((AngleTable.cos(90 - ((90 * text.fade) >> 16)) * (0 - startY)) >> 16));

                // Get label width.
                int width = text.label.getWidth();

                // Draw label.
                switch (text.layout) {

                    // Top aligned label.
                    case 0: {

                        // Compute X/Y coordinates.
                        int x = text.centerX;
                        // The background width is rounded up to a tile multiple, for example 100
                        // with 32-pixel tiles gives 128. The label itself is still centred on its
                        // own width.
                        int szy = text.label.getTextHeight();

                        // Get tile size.
                        int tileWidth = Canvas.get(135);

                        // Update the width to the nearest tile multiple.
                        width = (((width + tileWidth - 1) / tileWidth) * tileWidth);

                        // Draw the text background.
                        NetworkSignInTask.drawBar(1, (x - (width >> 1)), y, width, szy);

                        // Draw the text item label.
                        text.label.drawLines((x - (text.label.getWidth() >> 1)), y);
                        break;
                    }

                    // Center aligned label.
                    case 1: {

                        // Compute X coordinate.
                        int x = text.centerX;

                        // Draw the overlay sprite.
                        Canvas.drawAt(193, x, y);

                        // The label sits 62 pixels below the overlay's anchor.
                        y += 62;

                        // Draw the text item label.
                        text.label.drawLines((x - (text.label.getWidth() >> 1)), y);
                        break;
                    }

                    // Right aligned label.
                    case 2: {

                        // Compute X/Y coordinates.
                        int x = text.centerX;
                        int scale = Canvas.get(182);
                        int szx = Canvas.get(193);
                        // This is the same anchor used for particle spawning in update.
                        int ax = x - (szx >> 1) + ((96 * scale) >> 8);
                        int ay = y + 89;

                        // Draw the overlay sprite.
                        Canvas.drawAt(193, x, y);

                        // Draw the particle effect.
                        Canvas.drawAt(182, ax, ay);
                        Canvas.drawAt(183, ax, ay);

                        y += 62;

                        // Draw the text item label.
                        text.label.drawLines(((x - (szx >> 1)) + ((248 * scale) >> 8)), y);
                        break;
                    }
                }
            }
        }

        // Draw all animation particles.
        canvas.drawAt(0, 0);
    }

    /**
     * Determines if the text item is active.
     * 
     * @return {@code true} if the text item is active, {@code false} otherwise.
     */
    private boolean isActive() {
        // Only STATE_NONE is free for spawn to reuse.
        return state != STATE_NONE;
    }
}
