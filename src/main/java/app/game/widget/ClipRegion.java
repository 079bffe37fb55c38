package app.game.widget;

import app.graphics.texture.Canvas;

/**
 * Holds a single saved clip, so nested apply calls without a restore between them lose the outer
 * one.
 */
public final class ClipRegion {
  private int clipX, clipY, clipWidth, clipHeight;
  private int savedX, savedY, savedWidth, savedHeight;

  public final void restore() {
    Canvas.setClipRect(savedX, savedY, savedWidth, savedHeight);
  }

  // intersects the requested rectangle with the current clip, saving the old one
  public final void apply(int x, int y, int w, int h) {
    savedX = Canvas.getClipX();
    savedY = Canvas.getClipY();
    savedWidth = Canvas.getClipWidth();
    savedHeight = Canvas.getClipHeight();
    int x2 = x + w;
    int y2 = y + h;
    if (x < savedX) x = savedX;
    if (x2 > savedX + savedWidth) x2 = savedX + savedWidth;
    if (y < savedY) y = savedY;
    if (y2 > savedY + savedHeight) y2 = savedY + savedHeight;
    clipX = x;
    clipY = y;
    // When there is no overlap, the width or height comes out zero.
    clipWidth = Math.max(0, x2 - x);
    clipHeight = Math.max(0, y2 - y);
    Canvas.setClipRect(clipX, clipY, clipWidth, clipHeight);
  }
}
