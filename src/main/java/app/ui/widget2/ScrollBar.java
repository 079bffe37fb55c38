/*
 * Keeps a scrollbar's geometry and draws it. setRange sizes the thumb, setPosition maps a scroll
 * position onto the thumb's travel, and tick fades the bar in while timeout is positive and out
 * after it expires. Mode 0 draws one continuous thumb made of two caps around a stretched middle.
 * Any positive mode is a page size and draws one dot per page, with the current page highlighted.
 */
package app.ui.widget2;

import app.gfx.SpriteRenderer;

public final class ScrollBar {
    private int range;
    private int length;
    private boolean vertical;
    private int thumbSize;
    private int travel;
    private int thumbOffset;
    private int mode;
    private boolean enabled;
    private int fade;
    /**
     * Milliseconds left before fade-out. It counts down only in mode 0, so a paged bar stays
     * visible once faded in.
     */
    private int timeout;

    public ScrollBar(boolean vertical) {
        this.vertical = vertical;
        this.fade = 0;
        this.timeout = 2000;
    }

    public final void resetTimeout() {
        this.timeout = 2000;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setRange(int range, int length) {
        this.range = range;
        this.length = length;
        // Enabled only when the content is longer than the viewport, and thumb geometry is
        // recomputed only in that case.
        this.enabled = this.range - this.length > 0;
        if (this.enabled) {
            // The thumb is length*length/range long. For length 400 and range 1000 that is 160,
            // with a minimum of twice sprite 123's height, so travel here would be 240.
            this.thumbSize = this.length * this.length / range;
            if (this.thumbSize < SpriteRenderer.getHeight(123) << 1) {
                this.thumbSize = SpriteRenderer.getHeight(123) << 1;
            }

            this.travel = this.length - this.thumbSize;
        }

    }

    public final void setPosition(int pos) {
        if (this.range - this.length > 0) {
            // Maps scroll position 0..range-length onto 0..travel. With travel 240 and a scroll
            // range of 600, pos 300 gives offset 120.
            this.thumbOffset = this.travel * pos / (this.range - this.length);
        }

    }

    public final void draw(int x, int y) {
        // When vertical is true the thumb runs along x, and otherwise it runs along y.
        if (this.enabled && this.fade != 0) {
            int i;
            if (this.mode == 0) {
                // continuous thumb: cap, stretched middle, cap
                i = this.fade * 128 >> 16;
                int start = this.thumbOffset;
                int end = this.thumbOffset + this.thumbSize;
                if (start < 0) {
                    start = 0;
                }

                if (end > this.length) {
                    end = this.length;
                }

                int midW = SpriteRenderer.getWidth(120);
                // The stretched middle is the thumb span minus the two caps. If that span is
                // shorter than both caps, the middle is dropped, and a thumb not at the start is
                // pinned to the far end.
                int len = end - start - (midW << 1);
                if (len < 0) {
                    if (start != 0) {
                        start = this.length - (midW << 1);
                        len = 0;
                    } else {
                        len = 0;
                    }
                }

                if (this.vertical) {
                    SpriteRenderer.drawCap(120, x + start, y, 0, i);
                    // The length is passed as a 16.16 scale factor.
                    SpriteRenderer.drawStretched(119, x + start + midW, y, false, 0, i, len << 16, 65536);
                    SpriteRenderer.drawCap(121, x + start + midW + len, y, 0, i);
                } else {
                    SpriteRenderer.drawCap(123, x, y + start, 0, i);
                    SpriteRenderer.drawStretched(122, x, y + start + midW, false, 0, i, 65536, len << 16);
                    SpriteRenderer.drawCap(124, x, y + start + midW + len, 0, i);
                }
            } else {
                // paged mode: one dot per page, current page highlighted
                i = this.range / this.mode;
                int dotSize = SpriteRenderer.getWidth(125) << 1;
                int totalW = (i - 1) * dotSize;
                // Turns thumbOffset back into a scroll position and rounds it to the nearest page.
                // Offset 120 of travel 240 over a range of 600 gives 300, and (300+125)/250 is
                // page 1. The result is clamped to a valid dot.
                int step = (this.thumbOffset * (this.range - this.length) / this.travel + (this.mode >> 1)) / this.mode;
                if (step >= i) {
                    step = i - 1;
                }

                if (step < 0) {
                    step = 0;
                }

                int n;
                if (this.vertical) {
                    n = (this.length - totalW >> 1) + x;

                    for (int j = 0; j < i; ++j) {
                        if (j == step) {
                            SpriteRenderer.draw(126, n, y);
                        } else {
                            SpriteRenderer.draw(125, n, y);
                        }

                        n += dotSize;
                    }
                } else {
                    n = (this.length - totalW >> 1) + y;

                    for (int j = 0; j < i; ++j) {
                        if (j == step) {
                            SpriteRenderer.draw(126, x, n);
                        } else {
                            SpriteRenderer.draw(125, x, n);
                        }

                        n += dotSize;
                    }
                }
            }

        }
    }

    public final void tick(int dt) {
        if (this.timeout > 0) {
            if (this.mode == 0) {
                this.timeout -= dt;
            }

            if (this.fade < 65536) {
                // Fading in at 100 per ms reaches full in about 656 ms, and fading out at 50 per
                // ms takes about 1.3 s.
                this.fade += dt * 100;
                if (this.fade > 65536) {
                    this.fade = 65536;
                }
            }
        } else if (this.fade > 0) {
            this.fade -= dt * 50;
            if (this.fade < 0) {
                this.fade = 0;
            }
        }

    }
}
