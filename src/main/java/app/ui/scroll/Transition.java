/*
 * Drives one global screen transition held in static state: start arms it with a type, direction
 * mode, speed and optional hold, tick moves progress between 0 and 65536 (full), and render draws
 * the effect for the current progress. Type 0 finishes on its first tick after any hold. Types 1
 * to 3 run until progress reaches its end, either 0 in mode 1 or 65536 in mode 2.
 */
package app.ui.scroll;

import app.facebook.HudDrawer;
import app.graphics.FixedMath;

public final class Transition {
    /**
     * Fixed point, where 65536 means fully covered.
     */
    private static int progress = 0;
    private static int holdTicks = 0;
    private static int type = 0;
    private static int mode = 0;
    private static int speed = 0;
    private static boolean active = false;
    
    public static void reset() {
        progress = 0;
        type = 0;
        active = false;
        FixedMath.prepare(194, 3);
    }
    
    // Advances by a fixed step of 20 per call
    public static void tick(int dt) {
        if (active) {
            if (holdTicks > 0) {
                holdTicks -= 20;
                return;
            }
            
            switch (type) {
                case 0:
                    mode = 0;
                    active = false;
                    break;
                case 1:
                case 2:
                case 3:
                    switch (mode) {
                        case 1:
                            // Progress moves by speed*20 per tick whatever dt is; a speed of 100
                            // covers the full range in about 33 ticks.
                            progress -= speed * 20;
                            if (progress <= 0) {
                                active = false;
                                progress = 0;
                            }
                            break;
                        case 2:
                            progress += speed * 20;
                            if (progress >= 65536) {
                                active = false;
                                progress = 65536;
                            }
                            break;
                    }
                    break;
            }
        }
    }
    
    public static boolean start(int transitionType, int mode, int speed, int holdTicks) {
        // A call while active is ignored, and the result is false on every path.
        if (!active) {
            Transition.type = transitionType;
            Transition.mode = mode;
            Transition.speed = speed;
            Transition.holdTicks = holdTicks;
            active = true;
            
            switch (Transition.mode) {
                case 1:
                    if (isFull()) {
                        progress = 65536;
                    }
                    break;
                case 2:
                    // Mode 2 restarts from 0 unless progress is already full, in which case the
                    // next tick ends it at once; mode 1 keeps the current progress, so it can
                    // reverse a partial transition.
                    if (!isFull()) {
                        progress = 0;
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
        return progress == 65536;
    }
    
    public static void setFull() {
        progress = 65536;
    }
    
    public static void render() {
        if (progress > 0) {
            switch (type) {
                case 1:
                    // Progress maps to a 0-255 level: 32768 gives 127.
                    HudDrawer.fillTiles((progress * 255) >> 16);
                    break;
                case 2:
                    HudDrawer.drawBackground((progress * 255) >> 16);
                    break;
                case 3:
                    // Scale runs from 2.0 (131072) near progress 0, through 1.0 at progress 32768,
                    // down to 1/65536 when full.
                    int scale = 1 + (int)(((65536 - progress) * 131071L) >> 16);
                    
                    FixedMath.drawScaled(196, 240, 160, false, 0, 255, scale);
                    
                    int w = FixedMath.getWidth(196) * scale >> 16;
                    int h = FixedMath.getHeight(196) * scale >> 16;
                    
                    // Bars cover the 480 by 320 area left around the centred image, and the +1
                    // rounds up so an odd gap is filled: w 399 gives side 41, placed at x 0 and x
                    // 439.
                    if (w < 480) {
                        int side = (480 - w + 1) >> 1;
                        int y = (320 - h) >> 1;
                        HudDrawer.drawScaled(0, y, side, h);
                        HudDrawer.drawScaled((480 + w) >> 1, y, side, h);
                    }
                    
                    if (h < 320) {
                        int side = (320 - h + 1) >> 1;
                        HudDrawer.drawScaled(0, 0, 480, side);
                        HudDrawer.drawScaled(0, (320 + h) >> 1, 480, side);
                    }
                    break;
            }
        }
    }
}
