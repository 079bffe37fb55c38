/*
 * Draws a fading scroll indicator for one axis. setLength sizes the thumb, updatePosition maps a
 * scroll offset onto the track, and fade changes opacity over time. draw renders either a
 * three-part thumb or, when a page size is set through setDrag, a row of page dots.
 */
package app.ui.widget;

import app.graphics.FontTable;

public final class ScrollBar {
    private boolean scrollable;
    private int contentLength;
    private int viewLength;
    private int thumbLength;
    private int trackRange;
    private int thumbPos;
    private int drag;
    private boolean vertical;

    private int fadeAlpha;
    private int fadeDelay;

    public ScrollBar(boolean isVertical) {
        vertical = isVertical;
        fadeAlpha = 0;
        fadeDelay = 2000;
    }

    /**
     * Restarts the 2000 ms hold during which the bar fades in or stays shown.
     */
    public final void resetFade() {
        fadeDelay = 2000;
    }

    public final void setDrag(int v) {
        drag = v;
    }

    /**
     * The thumb is view²/content long, but at least twice sprite 123's height; a view of 200 with
     * content of 800 gives 50, leaving a track of 150. Without extra content the other fields keep
     * their old values and draw shows nothing.
     */
    public final void setLength(int content, int view) {
        contentLength = content;
        viewLength = view;
        scrollable = contentLength - viewLength > 0;
        if (scrollable) {
            thumbLength = viewLength * viewLength / content;
            if (thumbLength < (FontTable.getHeight(123) << 1)) {
                thumbLength = FontTable.getHeight(123) << 1;
            }
            trackRange = viewLength - thumbLength;
        }
    }

    /**
     * Maps an offset from 0..content-view onto 0..trackRange; with the lengths above, an offset of
     * 300 puts the thumb at 75.
     */
    public final void updatePosition(int offset) {
        if (contentLength - viewLength > 0) {
            thumbPos = trackRange * offset / (contentLength - viewLength);
        }
    }

    public final void draw(int x, int y) {
        if (!scrollable || fadeAlpha == 0) return;

        int i;
        // Continuous mode: the thumb is clamped to the view and drawn as two caps around a middle
        // stretched by centerLen in 16.16 scale. It is drawn at up to half opacity: a fadeAlpha of
        // 65536 gives 128.
        if (drag == 0) {
            int alpha = fadeAlpha * 128 >> 16;
            int len = thumbPos;
            int endPos = thumbPos + thumbLength;
            if (len < 0) len = 0;
            if (endPos > viewLength) endPos = viewLength;
            int arrowSize = FontTable.getWidth(120);
            int centerLen = endPos - len - (arrowSize << 1);
            // When the caps would overlap the middle is dropped, and a thumb not at the start is
            // pinned to the far end.
            if (centerLen < 0) {
                if (len != 0) {
                    len = viewLength - (arrowSize << 1);
                    centerLen = 0;
                } else {
                    centerLen = 0;
                }
            }
            if (vertical) {
                FontTable.drawTiled(120, len + x, y, 0, alpha);
                FontTable.drawScaled(119, len + arrowSize + x, y, false, 0, alpha, centerLen << 16, 65536);
                FontTable.drawTiled(121, len + arrowSize + centerLen + x, y, 0, alpha);
            } else {
                FontTable.drawTiled(123, x, len + y, 0, alpha);
                FontTable.drawScaled(122, x, len + arrowSize + y, false, 0, alpha, 65536, centerLen << 16);
                FontTable.drawTiled(124, x, len + arrowSize + centerLen + y, 0, alpha);
            }
            return;
        }

        // Paged mode draws one dot per page. The active page is found by mapping thumbPos back to
        // an offset and rounding to the nearest page; for example, content of 960 with pages of
        // 320 gives three dots, and an offset near 400 selects index 1.
        int tabCount = contentLength / drag;
        int dotSpacing = FontTable.getWidth(125) << 1;
        int totalWidth = (tabCount - 1) * dotSpacing;
        int activeTab = (thumbPos * (contentLength - viewLength) / trackRange + (drag >> 1)) / drag;
        if (activeTab >= tabCount) activeTab = tabCount - 1;
        if (activeTab < 0) activeTab = 0;
        int px;
        if (vertical) {
            px = ((viewLength - totalWidth) >> 1) + x;
            i = 0;
            while (i < tabCount) {
                if (i == activeTab) {
                    FontTable.drawSprite(126, px, y);
                } else {
                    FontTable.drawSprite(125, px, y);
                }
                px += dotSpacing;
                i++;
            }
        } else {
            int py = ((viewLength - totalWidth) >> 1) + y;
            i = 0;
            while (i < tabCount) {
                if (i == activeTab) {
                    FontTable.drawSprite(126, x, py);
                } else {
                    FontTable.drawSprite(125, x, py);
                }
                py += dotSpacing;
                i++;
            }
        }
    }

    /**
     * While the hold lasts, alpha rises by 100 per ms, reaching full in about 656 ms. The hold
     * only counts down in continuous mode, so paged bars stay visible. Afterwards alpha falls by
     * 50 per ms, taking about 1.3 s to reach zero.
     */
    public final void fade(int delta) {
        if (fadeDelay > 0) {
            if (drag == 0) {
                fadeDelay -= delta;
            }
            if (fadeAlpha < 65536) {
                fadeAlpha += delta * 100;
                if (fadeAlpha > 65536) fadeAlpha = 65536;
            }
        } else if (fadeAlpha > 0) {
            fadeAlpha -= delta * 50;
            if (fadeAlpha < 0) fadeAlpha = 0;
        }
    }
}
