/*
 * Narrows the Graphics clip to a rectangle inside the current clip and later puts the previous
 * clip back. Each setClip must be followed by restoreClip, and a second setClip before that
 * overwrites the saved clip.
 */
package app.ui.widget;

import app.graphics.Graphics;

public final class ClipRect {
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int savedX;
    private int savedY;
    private int savedWidth;
    private int savedHeight;

    public final void restoreClip() {
        Graphics.setClip(savedX, savedY, savedWidth, savedHeight);
    }

    /**
     * The request is intersected with the current clip, and empty results become zero size. With a
     * 0,0,960,540 clip, a request of -10,20,100,50 becomes 0,20,90,50.
     */
    public final void setClip(int x, int y, int w, int h) {
        savedX = Graphics.getClipX();
        savedY = Graphics.getClipY();
        savedWidth = Graphics.getClipWidth();
        savedHeight = Graphics.getClipHeight();

        int right = x + w;
        int bottom = y + h;
        if (x < savedX) x = savedX;
        if (right > savedX + savedWidth) right = savedX + savedWidth;
        if (y < savedY) y = savedY;
        if (bottom > savedY + savedHeight) bottom = savedY + savedHeight;

        clipX = x;
        clipY = y;
        clipWidth = Math.max(0, right - x);
        clipHeight = Math.max(0, bottom - y);
        Graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
