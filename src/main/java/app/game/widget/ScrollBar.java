/*
 * Draws a scroll indicator that fades in and out: setRange(max, len) sizes the thumb, setSnap
 * places it from a scroll offset, and startDrag(dt), called each tick, ramps its opacity.
 * computeVelocity restarts the 2000 ms visible period. A nonzero page size set by setRange(int)
 * switches painting from a thumb to one dot per page.
 */
package app.game.widget;

import app.graphics.texture.TextureManager;

public final class ScrollBar {
  private boolean visible;
  /**
   * dragOffset is the page size, with 0 meaning thumb mode; velocity2 is a 16.16 opacity level
   * from 0 to 65536.
   */
  private int rangeMax, trackLength, thumbLength, thumbRange, thumbOffset, dragOffset;
  private boolean vertical;
  private int velocity2;
  private int fadeTimer;

  public ScrollBar() {}

  public ScrollBar(boolean vertical) {
    this.vertical = vertical;
    velocity2 = 0;
    fadeTimer = 2000;
  }

  public final void computeVelocity() {
    fadeTimer = 2000;
  }

  public final void setRange(int cur) {
    dragOffset = cur;
  }

  public final void setRange(int max, int len) {
    rangeMax = max;
    trackLength = len;
    visible = rangeMax - trackLength > 0;
    if (visible) {
      // The thumb takes the same share of the track as the viewport takes of the content, but
      // never less than twice texture 123's height; e.g. max 900 and len 300 give 100.
      thumbLength = trackLength * trackLength / max;
      if (thumbLength < TextureManager.getHeight(123) << 1) {
        thumbLength = TextureManager.getHeight(123) << 1;
      }
      thumbRange = trackLength - thumbLength;
    }
  }

  public final void setSnap(int snap) {
    if (rangeMax - trackLength > 0)
      thumbOffset = thumbRange * snap / (rangeMax - trackLength);
  }

  public final void paint(int x, int y) {
    int i;
    if (!visible || velocity2 == 0) return;
    if (dragOffset == 0) {
      // Opacity 0..65536 maps to alpha 0..128.
      int alpha = velocity2 * 128 >> 16;
      int pos = thumbOffset;
      int end = thumbOffset + thumbLength;
      if (pos < 0) pos = 0;
      if (end > trackLength) end = trackLength;
      int tW = TextureManager.getWidth(120);
      int ml = end - pos - (tW << 1);
      // A thumb shorter than twice texture 120's width drops the middle piece and, unless it is at
      // the start, is pinned to the end of the track.
      if (ml < 0) {
        if (pos != 0) {
          pos = trackLength - (tW << 1);
          ml = 0;
        } else {
          ml = 0;
        }
      }
      if (vertical) {
        TextureManager.draw(120, x + pos, y, 0, alpha);
        TextureManager.draw(119, x + pos + tW, y, false, 0, alpha, ml << 16, 65536);
        TextureManager.draw(121, x + pos + tW + ml, y, 0, alpha);
      } else {
        TextureManager.draw(123, x, y + pos, 0, alpha);
        TextureManager.draw(122, x, y + pos + tW, false, 0, alpha, 65536, ml << 16);
        TextureManager.draw(124, x, y + pos + tW + ml, 0, alpha);
      }
    } else {
      // paged mode: one dot per page, the current page highlighted
      int count = rangeMax / dragOffset;
      int w = TextureManager.getWidth(125) << 1;
      int span = (count - 1) * w;
      // Recovers the scroll offset from the thumb and rounds it to the nearest page; e.g. max 900
      // and page 300 give 3 dots, and offset 450 selects (450 + 150) / 300 = index 2.
      int sel = (thumbOffset * (rangeMax - trackLength) / thumbRange + (dragOffset >> 1)) / dragOffset;
      if (sel >= count) sel = count - 1;
      if (sel < 0) sel = 0;
      if (vertical) {
        int pos = x + ((trackLength - span) >> 1);
        for (i = 0; i < count; i++, pos += w) {
          if (i == sel) TextureManager.draw(126, pos, y);
          else TextureManager.draw(125, pos, y);
        }
      } else {
        int pos = y + ((trackLength - span) >> 1);
        for (i = 0; i < count; i++, pos += w) {
          if (i == sel) TextureManager.draw(126, x, pos);
          else TextureManager.draw(125, x, pos);
        }
      }
    }
  }

  public final void startDrag(int dt) {
    if (fadeTimer > 0) {
      // In paged mode the timer does not count down, so the dots stay up; a 20 ms tick adds 2000,
      // reaching full opacity in about 33 ticks.
      if (dragOffset == 0) fadeTimer -= dt;
      if (velocity2 < 65536) {
        velocity2 += dt * 100;
        if (velocity2 > 65536) velocity2 = 65536;
      }
    } else if (velocity2 > 0) {
      // Fading out loses half as much per millisecond as fading in gains.
      velocity2 -= dt * 50;
      if (velocity2 < 0) velocity2 = 0;
    }
  }
}
