/*
 * Narrows the screen clip to the overlap of a requested rectangle with the clip already in force,
 * and saves the old clip for restoreClip. Only one saved clip is held, so each setClip needs its
 * restoreClip before the next setClip.
 */
package app.scroll;

import engine.gfx.Screen;

public final class ClipRegion {

    private int x, y, width, height;
    private int savedX, savedY, savedWidth, savedHeight;

    public final void restoreClip() {
        Screen.setClip(savedX, savedY, savedWidth, savedHeight);
    }

    public final void setClip(int x, int y, int width, int height) {
        this.savedX = Screen.getClipX();
        this.savedY = Screen.getClipY();
        this.savedWidth = Screen.getClipWidth();
        this.savedHeight = Screen.getClipHeight();
        int right = x + width;
        int bottom = y + height;
        if (x < this.savedX) {
            x = this.savedX;
        }
        if (right > this.savedX + this.savedWidth) {
            right = this.savedX + this.savedWidth;
        }
        if (y < this.savedY) {
            y = this.savedY;
        }
        if (bottom > this.savedY + this.savedHeight) {
            bottom = this.savedY + this.savedHeight;
        }
        this.x = x;
        this.y = y;
        // Clamping at zero gives an empty clip when the rectangles don't overlap; e.g. saved
        // (0,0,100,100) and request (80,-10,50,50) give (80,0,20,40).
        this.width = Math.max(0, right - x);
        this.height = Math.max(0, bottom - y);
        Screen.setClip(this.x, this.y, this.width, this.height);
    }
}
