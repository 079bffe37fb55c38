/*
 * Breaks a string into lines that fit a width and draws them with a vertical scroll offset. The
 * constructor sizes its line and width arrays from wrapLines and computes totalHeight from the
 * line count, which layoutText in UiWidget compares with height to decide on scrolling. draw clips
 * when flag 1 is set, centres each line when flag 2 is set, and skips lines outside the visible
 * band.
 */
package app.game.widget;

import app.graphics.texture.Canvas;
import app.graphics.texture.Font;

public final class WrappedText {
    private String[] lines;
    private int totalHeight;
    private int wrapWidth;
    private int height;
    private int[] lineWidths;
    private int fontIndex;
    private int width;
    private int flags;
    private int scrollY;
    private int lineCount;

    public WrappedText() {
    }

    public WrappedText(String str, int fontIndx, int widt, int heigh, int edgeSpac, int flag) {
        this.width = widt;
        this.height = heigh;
        // The margin is taken from both sides: width 200 with spacing 7 wraps at 186, while
        // centring in draw still uses the full width.
        this.wrapWidth = widt - (edgeSpac << 1);
        this.fontIndex = fontIndx;
        this.flags = flag;
        this.lineCount = this.wrapLines(str, (String[]) null, (int[]) null);
        this.lines = new String[this.lineCount];
        this.lineWidths = new int[this.lineCount];
        this.wrapLines(str, this.lines, this.lineWidths);
        // Gaps from fontHeight sit only between lines: 3 lines of height 20 with gap 4 total 68.
        this.totalHeight = Font.lineHeights[fontIndx] * this.lineCount + Font.fontHeight[fontIndx] * (this.lineCount - 1);
    }

    // Called once with null arrays to count the lines, then again to fill them.
    private int wrapLines(String str, String[] outLines, int[] outWidths) {
        // Greedy wrap at spaces and newlines: pendingLine holds the longest text from lineStart
        // that fits and ends at the space at breakPos. A fit needs a width strictly below
        // wrapWidth, so text exactly wrapWidth wide counts as too wide.
        int length = str.length();
        int pendingWidth = 0;
        String pendingLine = null;
        int breakPos = 0;
        int lineStart = 0;
        int lineIndex = 0;

        for (int pos = 0; pos < length; pos++) {
            String segment;
            int segmentWidth;
            switch (str.charAt(pos)) {
                case '\n':
                    segment = str.substring(lineStart, pos);
                    segmentWidth = Font.measure(segment, this.fontIndex);
                    if (segmentWidth < this.wrapWidth) {
                        if (outLines != null) {
                            outLines[lineIndex] = segment;
                            outWidths[lineIndex] = segmentWidth;
                        }

                        pendingLine = null;
                        breakPos = pos + 1;
                        lineStart = pos + 1;
                        pendingWidth = 0;
                    } else if (lineStart == breakPos) {
                        if (outLines != null) {
                            outLines[lineIndex] = segment;
                            outWidths[lineIndex] = segmentWidth;
                        }

                        breakPos = pos + 1;
                        lineStart = breakPos;
                    } else {
                        // Emits the fitting part, restarts after the break space, and steps pos
                        // back so this newline is handled again for the new line.
                        if (outLines != null) {
                            outLines[lineIndex] = pendingLine;
                            outWidths[lineIndex] = pendingWidth;
                        }

                        lineStart = breakPos + 1;
                        pos--;
                        breakPos++;
                        pendingWidth = 0;
                        pendingLine = null;
                    }

                    lineIndex++;
                    break;
                case ' ':
                    segment = str.substring(lineStart, pos);
                    segmentWidth = Font.measure(segment, this.fontIndex);
                    // Fits so far: remember this space as the latest break point without emitting
                    // anything.
                    if (segmentWidth < this.wrapWidth) {
                        pendingWidth = segmentWidth;
                        pendingLine = segment;
                        breakPos = pos;
                        break;
                    } else if (lineStart == breakPos) {
                        if (outLines != null) {
                            outLines[lineIndex] = segment;
                            outWidths[lineIndex] = segmentWidth;
                        }

                        breakPos = pos + 1;
                        pendingLine = null;
                        lineStart = breakPos;
                        pendingWidth = 0;
                    } else {
                        if (outLines != null) {
                            outLines[lineIndex] = pendingLine;
                            outWidths[lineIndex] = pendingWidth;
                        }

                        breakPos++;
                        pos--;
                        pendingLine = null;
                        lineStart = breakPos;
                        pendingWidth = 0;
                    }

                    lineIndex++;
                    break;
            }
        }

        String tail = str.substring(lineStart, length);
        int tailWidth = Font.measure(tail, this.fontIndex);
        // With wrapWidth 100 and "aaa bbb ccc", if "aaa bbb" measures 85 it is pending with
        // breakPos 7; the whole tail is wider, so "aaa bbb" is emitted and "ccc" becomes the last
        // line.
        if (tailWidth >= this.wrapWidth) {
            if (lineStart == breakPos) {
                if (outLines != null) {
                    outLines[lineIndex] = tail;
                    outWidths[lineIndex] = tailWidth;
                }
            } else {
                if (outLines != null) {
                    outLines[lineIndex] = pendingLine;
                    outWidths[lineIndex] = pendingWidth;
                }

                lineStart = breakPos + 1;
                lineIndex++;
            }
        }

        if (outLines != null) {
            // The last line is always written, so an empty string yields one empty line and the
            // count is lineIndex + 1.
            outLines[lineIndex] = str.substring(lineStart, length);
            outWidths[lineIndex] = Font.measure(outLines[lineIndex], this.fontIndex);
        }

        return lineIndex + 1;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setScrollY(int scrollY) {
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }

        if (this.scrollY > this.totalHeight - this.height) {
            this.scrollY = this.totalHeight - this.height;
        }

        // The argument is stored as given; the negative value layoutText passes for short text
        // moves every line down.
        this.scrollY = scrollY;
    }

    public final void draw(int x, int y) {
        if ((this.flags & 1) != 0) {
            Canvas.setClipRect(x, y, this.width, this.height);
        }

        int lineY = -this.scrollY + y;

        for (int line = 0; line < this.lineCount; line++) {
            // Skips lines whose bottom is at or above y, and stops at the first line starting
            // below y + height.
            if (Font.lineHeights[this.fontIndex] + lineY > y) {
                if (lineY > this.height + y) {
                    break;
                }

                int lineX = x;
                if ((this.flags & 2) != 0) {
                    // Centres within the full width: a 120 px line in a 200 px box shifts 40 px.
                    lineX += this.width - this.lineWidths[line] >> 1;
                }

                // Entries left null are skipped.
                if (this.lines[line] != null) {
                    Canvas.drawText(lineX, lineY, this.lines[line], this.fontIndex);
                }
            }

            lineY += Font.lineHeights[this.fontIndex] + Font.fontHeight[this.fontIndex];
        }

    }

    public final int getHeight() {
        return this.height;
    }

    public final int getTotalHeight() {
        return this.totalHeight;
    }
}
