/*
 * Holds a single global screen fade in static fields. start arms the fade with a type, a direction
 * (mode), a speed and an initial delay. tick counts the delay down and then moves level between 0
 * and 65536. draw renders level as a tiled fill, a scaled fill or a shrinking frame with bars
 * around it, depending on type.
 */
package app.sound3;

import app.graphics.FontTable;
import app.network.social.AuthenticateTask;

public final class FadeEffect {
    private static boolean active;
    /**
     * Fade amount in 16.16 fixed point: 0 draws nothing, and 65536 counts as full for isFull.
     */
    private static int level;
    /**
     * Delay before the fade moves. tick subtracts 20 per call, so 40 idles for two ticks and the
     * fade moves on the third.
     */
    private static int remaining;
    private static int type;
    private static int mode;
    private static int speed;

    public static void reset() {
        level = 0;
        type = 0;
        active = false;
        FontTable.setValue(194, 3);
    }

    public static void tick(int dt) {
        if (active) {
            if (remaining > 0) {
                remaining -= 20;
            } else {
                // Type 0 has no visual; once the delay has passed it just ends the fade.
                switch (type) {
                    case 0:
                        mode = 0;
                        active = false;
                        break;

                    case 1:
                    case 2:
                    case 3:
                        switch (mode) {
                            case 0:
                                break;

                            case 1:
                                // Mode 1 fades out. With speed 100, level drops 2000 per tick, so
                                // a full fade takes 33 ticks to reach 0.
                                level -= speed * 20;
                                if (level <= 0) {
                                    active = false;
                                    level = 0;
                                }
                                break;

                            case 2:
                                level += speed * 20;
                                if (level >= 65536) {
                                    active = false;
                                    level = 65536;
                                }
                                break;
                        }
                        break;
                }
            }
        }
    }

    public static boolean start(int type, int mode, int speed, int dt) {
        // A start call made while a fade is running is ignored completely.
        if (!active) {
            FadeEffect.type = type;
            FadeEffect.mode = mode;
            FadeEffect.speed = speed;
            FadeEffect.remaining = dt;
            active = true;

            switch (FadeEffect.mode) {
                case 1:
                    if (isFull()) {
                        level = 65536;
                    }
                    break;

                case 2:
                    // A fade-in starts from 0 unless the level is already full.
                    if (!isFull()) {
                        level = 0;
                    }
                    break;
            }
        }
        return false;
    }

    public static int getType() {
        return type;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isFull() {
        return level == 65536;
    }

    public static void setFull() {
        level = 65536;
    }

    public static void draw() {
        if (level > 0) {
            switch (type) {
                case 1:
                    // Map level to 0..255: 65536 gives 255 and 32768 gives 127.
                    AuthenticateTask.fillTiles(level * 255 >> 16);
                    break;

                case 2:
                    AuthenticateTask.scaleToFit(level * 255 >> 16);
                    break;

                case 3: {
                    // frame is a 16.16 scale that falls as level rises. Level 65536 gives 1, level
                    // 32768 gives 65536 (1.0), and level 0 gives 131072 (2.0).
                    int frame = (int)((long)(65536 - level) * 131071L >> 16) + 1;
                    FontTable.setFrame(196, 480, 270, false, 0, 255, frame);

                    int frameWidth = FontTable.getValue(196);
                    int frameHeight = FontTable.getSize(196);
                    int barWidth = frameWidth * frame >> 16;
                    int barHeight = frameHeight * frame >> 16;

                    // Cover the 960-wide area on both sides of the scaled image. With barWidth
                    // 480, each side bar is 240 wide and the right one starts at x 720.
                    if (barWidth < 960) {
                        int w = 960 - barWidth + 1 >> 1;
                        int y = 540 - barHeight >> 1;
                        AuthenticateTask.drawScaledSprite(0, y, w, barHeight);
                        AuthenticateTask.drawScaledSprite(barWidth + 960 >> 1, y, w, barHeight);
                    }

                    // The same applies vertically over the 540-high area, with one bar above the
                    // image and one below.
                    if (barHeight < 540) {
                        int h = 540 - barHeight + 1 >> 1;
                        AuthenticateTask.drawScaledSprite(0, 0, 960, h);
                        AuthenticateTask.drawScaledSprite(0, barHeight + 540 >> 1, 960, h);
                    }
                    break;
                }
            }
        }
    }
}
