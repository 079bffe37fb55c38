/*
 * Runs a fixed ring of 16 reusable banner slots, shown one at a time: each banner slides in, holds
 * while emitting a particle trail, then slides out. spawn fills the slot at head, while tick and
 * draw work only on the slot at tail. tail moves forward only once that slot's state has dropped
 * back to 0. All slots share one static particle emitter, which tick advances and draw updates.
 * init must run before anything else, because it allocates the ring and the emitter.
 */
package app.sound3;

import app.effects.particles.Emitter;
import app.graphics.FontTable;
import app.network.social.AuthenticateTask;
import app.tables.Random;
import app.tables.TrigTable;
import app.ui.widget.WrappedText;

public final class BannerPool {
    /**
     * Ring buffer of banner slots. head is the next slot to fill and tail is the banner now on
     * screen; head == tail means nothing is queued.
     */
    private static BannerPool[] pool;
    private static int head;
    private static int tail;
    private static int poolSize;
    /**
     * One emitter shared by every slot. tick advances it and draw updates it on every call, even
     * when the ring is empty.
     */
    private static Emitter buffer;

    private boolean active;
    /**
     * 0 means the slot is free (see isAlive), 1 slides in, 2 holds and 3 slides out.
     */
    private int state;
    /**
     * Slide progress in 16.16 fixed point, 0..65536. At 2600 per tick it reaches the top in 26
     * ticks, because 25 steps give only 65000 and the 26th clamps.
     */
    private int scale;
    /**
     * Hold countdown that loses 20 per tick. From 5000 it reaches 0 after 250 ticks and goes
     * negative on tick 251, which starts state 3.
     */
    private int fade;
    private int phase;
    private WrappedText label;
    private int handle;
    private int centerX;
    private int baseY;
    private int timer;
    private int kind;
    private int step;

    private BannerPool() {}

    public static void init() {
        poolSize = 16;
        pool = new BannerPool[poolSize];
        head = 0;
        tail = 0;
        buffer = new Emitter(64);
        buffer.setColor(35389440);
        FontTable.setValue(193, 1);

        for (int i = 0; i < poolSize; ++i) {
            pool[i] = new BannerPool();
        }
    }

    /**
     * dt is not used here: each call moves the banner one fixed step and the emitter by 20.
     */
    public static void tick(int dt) {
        if (tail != head) {
            BannerPool banner = pool[tail];

            // active is cleared on the first tick after spawn, so the handle is stopped exactly
            // once per banner.
            if (banner.active) {
                banner.active = false;
                if (banner.handle >= 0) {
                    Camera.stop(banner.handle);
                }
            }

            switch (banner.state) {
                case 0:
                    break;

                case 1:
                    banner.scale += 2600;
                    if (banner.scale >= 65536) {
                        banner.scale = 65536;
                        banner.state = 2;
                    }
                    break;

                case 2: {
                    boolean hasTimer = false;

                    if (banner.timer > 0) {
                        hasTimer = true;
                        --banner.timer;
                    }

                    banner.fade -= 20;
                    if (banner.fade < 0) {
                        banner.fade = 0;
                        banner.state = 3;
                    }

                    // The trail is emitted only while the 40-tick timer runs. phase grows by step
                    // each tick, so 40 ticks with step 9 sweep phase through 360.
                    if (banner.kind == 2 && hasTimer) {
                        int headRadius = FontTable.getValue(182);
                        int eyeWidth = FontTable.getValue(193);
                        int centerX = banner.centerX - (eyeWidth >> 1) + (headRadius * 96 >> 8);
                        int headX = (int)(((long)TrigTable.sin(banner.phase) * headRadius << 15) / 52428L);
                        int headY = (int)(((long)TrigTable.cos(banner.phase) * headRadius << 15) / 52428L);
                        int eyeX = (int)(((long)centerX << 32) / 52428L);
                        buffer.emit(6, 1000, headX + eyeX, headY + 7290991, 0, 0, 65536, -128, 65536, 144, Random.next(), (Random.next() - 32768) >> 8);
                        banner.phase += banner.step;
                    }
                    break;
                }

                case 3:
                    banner.scale -= 2600;
                    if (banner.scale <= 0) {
                        banner.scale = 0;
                        banner.state = 0;
                    }
                    break;
            }

            // Advance tail only once the current banner has gone back to state 0, wrapping at
            // poolSize, so the next queued banner starts on the following tick.
            if (!pool[tail].isAlive()) {
                ++tail;
                if (tail >= poolSize) {
                    tail = 0;
                }
            }
        }

        buffer.advance(20);
    }

    public static boolean spawn(String text) {
        // An alive head slot, or a head one step behind tail, means the ring is full, and the text
        // is dropped.
        if (!pool[head].isAlive() && (head + 1) % poolSize != tail) {
            // head is post-incremented here and wrapped at the end of the block, so it always
            // stays within 0..poolSize-1.
            BannerPool banner = pool[head++];
            int headRadius = FontTable.getValue(182);
            banner.label = new WrappedText(text, 2, 425 - (headRadius * 232 >> 8), 53, 0, 2);
            banner.timer = 40;
            banner.phase = 0;
            // 360 / 40 = 9 phase units per tick, matching the trail sweep in tick.
            banner.step = 360 / banner.timer;
            banner.active = true;
            banner.kind = 2;
            banner.state = 1;
            banner.fade = 5000;
            banner.handle = 22;
            banner.centerX = 480;
            banner.baseY = 0;

            if (head >= poolSize) {
                head = 0;
            }

            return true;
        }
        return false;
    }

    public static void draw() {
        boolean hasData = head != tail;
        if (hasData) {
            BannerPool banner = pool[tail];

            if (banner.isAlive() && banner.label != null) {
                int hiddenY = 0;

                // hiddenY is the negative, off-screen Y for this kind, sized from the label or
                // from font metrics.
                switch (banner.kind) {
                    case 0:
                        hiddenY = -(banner.label.getTextHeight() + FontTable.getSize(138));
                        break;
                    case 1:
                        hiddenY = -FontTable.getSize(193);
                        break;
                    case 2:
                        hiddenY = -(FontTable.getSize(193) * 384 >> 8);
                        break;
                }

                // The sine angle runs from 90 at scale 0 down to 0 at scale 65536. At that point
                // the sine term is 0, so curY equals hiddenY.
                int curY = 0 + (TrigTable.sin(90 - (banner.scale * 90 >> 16)) * (0 - hiddenY) >> 16) + hiddenY;
                int textW = banner.label.getWidth();

                switch (banner.kind) {
                    case 0: {
                        int cx = banner.centerX;
                        int py = curY;
                        int textH = banner.label.getTextHeight();
                        int tile = FontTable.getValue(135);
                        // Round the panel up to whole tiles: textW 100 with a 32-pixel tile gives
                        // 4 tiles, so the panel is 128 wide.
                        int tiles = (textW + tile - 1) / tile;
                        int panelW = tiles * tile;
                        AuthenticateTask.drawTiledFrame(1, cx - (panelW >> 1), py, panelW, textH);
                        banner.label.draw(cx - (banner.label.getWidth() >> 1), py);
                        break;
                    }

                    case 1: {
                        int cx = banner.centerX;
                        int py = curY;
                        FontTable.setPosition(193, cx, py);
                        banner.label.draw(cx - (banner.label.getWidth() >> 1), py + 62);
                        break;
                    }

                    case 2: {
                        int cx = banner.centerX;
                        int headRadius = FontTable.getValue(182);
                        int eyeWidth = FontTable.getValue(193);
                        int centerX = cx - (eyeWidth >> 1) + (headRadius * 96 >> 8);
                        // The label sits to the right of the drawn figure, while centerX places
                        // the parts drawn through entries 182 and 183.
                        int eyeX = cx - (eyeWidth >> 1) + (headRadius * 248 >> 8);
                        int py = curY + 89;
                        FontTable.setPosition(193, cx, curY);
                        FontTable.setPosition(182, centerX, py);
                        FontTable.setPosition(183, centerX, py);
                        banner.label.draw(eyeX, curY + 62);
                        break;
                    }
                }
            }
        }

        buffer.update(0, 0);
    }

    /**
     * A slot counts as in use in every state except 0, so spawn may reuse it and tick may move
     * past it only at 0.
     */
    private boolean isAlive() {
        return state != 0;
    }
}
