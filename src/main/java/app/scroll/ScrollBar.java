/*
 * Draws a fading scroll indicator for one axis: either a thumb built from cap, stretched middle
 * and cap images, or, when a drag offset is set, a row of dots with one marked for the current
 * page. setLengths sizes the thumb and track, updateThumb places the thumb from a scroll position,
 * fade ramps opacity each frame, and draw reads all three. Opacity is fixed-point with 65536 as
 * full, and resetHideCountdown keeps the bar shown for another 2000 units of fade time.
 */
package app.scroll;

import engine.gfx.FixedMath;

public final class ScrollBar {

    private boolean vertical;
    private int opacity;
    private int contentLength;
    private int viewLength;
    private int thumbLength;
    private int trackLength;
    private int thumbOffset;
    /**
     * Page size for dot mode; zero selects the thumb drawing, and any non-zero value also stops
     * the hide countdown in fade.
     */
    private int dragOffset;
    private int hideCountdown;
    private boolean enabled;

    public ScrollBar(boolean vertical) {
        this.vertical = vertical;
        this.opacity = 0;
        this.hideCountdown = 2000;
    }

    public final void resetHideCountdown() {
        this.hideCountdown = 2000;
    }

    public final void setDragOffset(int dragOffset) {
        this.dragOffset = dragOffset;
    }

    public final void setLengths(int contentLength, int viewLength) {
        this.contentLength = contentLength;
        this.viewLength = viewLength;
        this.enabled = this.contentLength - this.viewLength > 0;
        if (this.enabled) {
            // The thumb is in proportion to the visible fraction, raised to at least twice the
            // height of image 123; e.g. content 1000 and view 200 give 40, leaving a track of 160.
            this.thumbLength = this.viewLength * this.viewLength / contentLength;
            if (this.thumbLength < FixedMath.imageHeight(123) << 1) {
                this.thumbLength = FixedMath.imageHeight(123) << 1;
            }
            this.trackLength = this.viewLength - this.thumbLength;
        }
    }

    public final void updateThumb(int scrollPosition) {
        if (this.contentLength - this.viewLength > 0) {
            // Maps position 0..contentLength-viewLength onto 0..trackLength; with track 160 and
            // range 800, position 400 puts the thumb at 80.
            this.thumbOffset = this.trackLength * scrollPosition / (this.contentLength - this.viewLength);
        }
    }

    public final void draw(int x, int y) {
        if (this.enabled && this.opacity != 0) {
            if (this.dragOffset == 0) {
                int opa = this.opacity * 128 >> 16;
                int start = this.thumbOffset;
                int end = this.thumbOffset + this.thumbLength;
                if (start < 0) {
                    start = 0;
                }
                if (end > this.viewLength) {
                    end = this.viewLength;
                }
                int capSize = FixedMath.imageWidth(120);
                // When the thumb is shorter than two caps the middle is dropped, and a thumb not
                // at the start is pinned so its caps end at viewLength.
                int fillSize = end - start - (capSize << 1);
                if (fillSize < 0) {
                    fillSize = 0;
                    if (start != 0) {
                        start = this.viewLength - (capSize << 1);
                    }
                }
                // With vertical set the pieces advance along x from start + x, otherwise along y
                // from start + y.
                if (this.vertical) {
                    int curY = start + x;
                    FixedMath.drawImageAlpha(120, curY, y, 0, opa);
                    curY += capSize;
                    FixedMath.drawImageScaled(119, curY, y, false, 0, opa, fillSize << 16, 65536);
                    curY += fillSize;
                    FixedMath.drawImageAlpha(121, curY, y, 0, opa);
                } else {
                    int curY = start + y;
                    FixedMath.drawImageAlpha(123, x, curY, 0, opa);
                    curY += capSize;
                    FixedMath.drawImageScaled(122, x, curY, false, 0, opa, 65536, fillSize << 16);
                    curY += fillSize;
                    FixedMath.drawImageAlpha(124, x, curY, 0, opa);
                }
            } else {
                int windowCount = this.contentLength / this.dragOffset;
                int dotSpacing = FixedMath.imageWidth(125) << 1;
                int totalDotsWidth = (windowCount - 1) * dotSpacing;
                // Recovers the scroll position from the thumb offset, then rounds to the nearest
                // page; e.g. with dragOffset 480 a position of 300 gives (300 + 240) / 480 = 1.
                int activeIdx = (this.thumbOffset * (this.contentLength - this.viewLength) / this.trackLength + (this.dragOffset >> 1)) / this.dragOffset;

                if (activeIdx >= windowCount) {
                    activeIdx = windowCount - 1;
                }
                if (activeIdx < 0) {
                    activeIdx = 0;
                }

                if (this.vertical) {
                    int dotY = y;
                    // Dots are centred along viewLength, the span from first to last dot being
                    // (count - 1) spacings.
                    int dotX = x + (this.viewLength - totalDotsWidth >> 1);
                    for (int i = 0; i < windowCount; i++, dotX += dotSpacing) {
                        if (i == activeIdx) {
                            FixedMath.drawImage(126, dotX, dotY);
                        } else {
                            FixedMath.drawImage(125, dotX, dotY);
                        }
                    }
                } else {
                    int dotY = y + (this.viewLength - totalDotsWidth >> 1);
                    int dotX = x;
                    for (int i = 0; i < windowCount; i++, dotY += dotSpacing) {
                        if (i == activeIdx) {
                            FixedMath.drawImage(126, dotX, dotY);
                        } else {
                            FixedMath.drawImage(125, dotX, dotY);
                        }
                    }
                }
            }
        }
    }

    public final void fade(int dt) {
        // While the countdown runs the bar fades in at dt*100 per call, going from zero to full in
        // about 656 units of dt; once it runs out it fades out at half that rate. The countdown
        // does not advance while a drag offset is set, so dot mode stays shown.
        if (this.hideCountdown > 0) {
            if (this.dragOffset == 0) {
                this.hideCountdown -= dt;
            }
            if (this.opacity < 65536) {
                this.opacity += dt * 100;
                if (this.opacity > 65536) {
                    this.opacity = 65536;
                }
            }
        } else if (this.opacity > 0) {
            this.opacity -= dt * 50;
            if (this.opacity < 0) {
                this.opacity = 0;
            }
        }
    }
}
