/*
 * Narrows the canvas clip to a rectangle intersected with the current clip, and saves the previous
 * clip so apply() can restore it. Calls must come in pairs: clipTo before drawing, then apply
 * afterwards.
 */
package app.ui.widget2;

import app.gfx.Canvas;

public final class ClipArea
{
    private int x;
    private int y;
    private int w;
    private int h;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    public final void apply() {
        Canvas.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
    }

    public final void clipTo(int x, int y, int w, int h) {
        this.clipX = Canvas.getClipX();
        this.clipY = Canvas.getClipY();
        this.clipW = Canvas.getClipW();
        this.clipH = Canvas.getClipH();
        int right = x + w;
        int bottom = y + h;
        if (x < this.clipX) {
            x = this.clipX;
        }

        if (right > this.clipX + this.clipW) {
            right = this.clipX + this.clipW;
        }

        if (y < this.clipY) {
            y = this.clipY;
        }

        if (bottom > this.clipY + this.clipH) {
            bottom = this.clipY + this.clipH;
        }

        this.x = x;
        this.y = y;
        // With no overlap the size is clamped to 0. For example, a request at x 100, w 50 against
        // a clip of 0..80 gives right 80 and w = max(0, 80-100) = 0.
        this.w = Math.max(0, right - x);
        this.h = Math.max(0, bottom - y);
        Canvas.setClip(this.x, this.y, this.w, this.h);
    }

}
