/*
 * Breaks a string into word-wrapped lines for one font and draws them shifted up by a scroll
 * offset, optionally clipped and centred. The constructor runs wrapLines twice, first with null
 * outputs to count lines and size the arrays, then to fill them, so both passes must reach the
 * same break decisions. textHeight is the height of all lines with one gap between each pair.
 */
package app.scroll;

import engine.gfx.Palette;
import engine.gfx.Screen;

// text paragraph that wraps on word boundaries and can be scrolled
public final class TextBlock {

    private int width;
    private int height;
    private int wrapWidth;
    private int fontIndex;
    private int alignment;
    private int lineCount;
    private String[] lines;
    private int[] lineWidths;
    private int scrollOffset;
    private int textHeight;

    public TextBlock(String text, int fontIndex, int width, int height, int margin, int alignment) {
        this.width = width;
        this.height = height;
        // Lines must be narrower than the width less a margin on each side.
        this.wrapWidth = width - (margin << 1);
        this.fontIndex = fontIndex;
        this.alignment = alignment;
        this.lineCount = this.wrapLines(text, null, null);
        this.lines = new String[this.lineCount];
        this.lineWidths = new int[this.lineCount];
        this.wrapLines(text, this.lines, this.lineWidths);
        // n lines have n - 1 gaps; e.g. 3 lines with height 12 and gap 2 give 40.
        this.textHeight = Palette.lineHeights[fontIndex] * this.lineCount
                + Palette.lineGaps[fontIndex] * (this.lineCount - 1);
    }

    // splits 'text' into word-wrapped lines; pass null for both outputs to just count lines
    private int wrapLines(String text, String[] outLines, int[] outWidths) {
        // lineStart is where the current line begins; lastSpaceIdx, lastSpaceText and
        // lastSpaceWidth describe the longest fitting prefix that ends at a space. lastSpaceIdx
        // equal to lineStart means there is no such prefix yet.
        int len = text.length();
        int lastSpaceWidth = 0;
        String lastSpaceText = null;
        int lastSpaceIdx = 0;
        int lineStart = 0;
        int lineNum = 0;
        for (int i = 0; i < len; i++) {
            switch (text.charAt(i)) {
                case '\n':
                    String fullLine = text.substring(lineStart, i);
                    int fullWidth = Palette.stringWidth(fullLine, this.fontIndex);
                    if (fullWidth < this.wrapWidth) {
                        if (outLines != null) {
                            outLines[lineNum] = fullLine;
                            outWidths[lineNum] = fullWidth;
                        }
                        lastSpaceIdx = i + 1;
                        lineStart = i + 1;
                        lastSpaceWidth = 0;
                        lastSpaceText = null;
                    } else if (lineStart == lastSpaceIdx) {
                        if (outLines != null) {
                            outLines[lineNum] = fullLine;
                            outWidths[lineNum] = fullWidth;
                        }
                        lastSpaceIdx = i + 1;
                        lineStart = lastSpaceIdx;
                    } else {
                        if (outLines != null) {
                            outLines[lineNum] = lastSpaceText;
                            outWidths[lineNum] = lastSpaceWidth;
                        }
                        // Otherwise the remembered prefix is emitted, the next line starts after
                        // its space, and i-- makes the loop look at this newline again against the
                        // shorter line.
                        lastSpaceIdx++;
                        i--;
                        lineStart = lastSpaceIdx;
                        lastSpaceText = null;
                        lastSpaceWidth = 0;
                    }
                    lineNum++;
                    break;
                case ' ':
                    String wordLine = text.substring(lineStart, i);
                    int wordWidth = Palette.stringWidth(wordLine, this.fontIndex);
                    // A fitting prefix becomes the new break candidate; nothing is emitted yet.
                    if (wordWidth < this.wrapWidth) {
                        lastSpaceWidth = wordWidth;
                        lastSpaceText = wordLine;
                        lastSpaceIdx = i;
                    } else if (lineStart == lastSpaceIdx) {
                        if (outLines != null) {
                            outLines[lineNum] = wordLine;
                            outWidths[lineNum] = wordWidth;
                        }
                        lastSpaceIdx = i + 1;
                        lineStart = lastSpaceIdx;
                        lastSpaceWidth = 0;
                        lastSpaceText = null;
                        lineNum++;
                    } else {
                        if (outLines != null) {
                            outLines[lineNum] = lastSpaceText;
                            outWidths[lineNum] = lastSpaceWidth;
                        }
                        lastSpaceIdx++;
                        // Rewinds so this space is measured again from the new line start.
                        i--;
                        lineStart = lastSpaceIdx;
                        lastSpaceWidth = 0;
                        lastSpaceText = null;
                        lineNum++;
                    }
            }
        }
        // The text after the last break is handled like a final space: if it is too wide and a
        // candidate exists, the candidate is emitted first. E.g. if "aa bb" fits but "aa bb cc"
        // does not, the lines are "aa bb" and "cc".
        String trailing = text.substring(lineStart, len);
        int trailWidth = Palette.stringWidth(trailing, this.fontIndex);
        if (trailWidth >= this.wrapWidth) {
            if (lineStart == lastSpaceIdx) {
                if (outLines != null) {
                    outLines[lineNum] = trailing;
                    outWidths[lineNum] = trailWidth;
                }
            } else {
                if (outLines != null) {
                    outLines[lineNum] = lastSpaceText;
                    outWidths[lineNum] = lastSpaceWidth;
                }
                lineStart = lastSpaceIdx + 1;
                lineNum++;
            }
        }
        if (outLines != null) {
            outLines[lineNum] = text.substring(lineStart, len);
            outWidths[lineNum] = Palette.stringWidth(outLines[lineNum], this.fontIndex);
        }
        // The count always includes this final line, so it is at least one.
        lineNum++;
        return lineNum;
    }

    public final int getWidth() {
        return width;
    }

    public final void setScrollOffset(int offset) {
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        if (this.scrollOffset > this.textHeight - this.height) {
            this.scrollOffset = this.textHeight - this.height;
        }
        this.scrollOffset = offset;
    }

    public final void draw(int x, int y) {
        // Alignment bit 1 limits drawing to the block's rectangle.
        if ((this.alignment & 1) != 0) {
            Screen.setClip(x, y, this.width, this.height);
        }
        // Lines start scrollOffset above y; those that end above y are skipped but still advance
        // curY.
        int curY = -this.scrollOffset + y;

        for (int i = 0; i < this.lineCount; i++) {
            // skip lines that end above the top edge
            if (Palette.lineHeights[this.fontIndex] + curY > y) {
                // stop once past the bottom edge
                if (curY > this.height + y) {
                    break;
                }

                int curX = x;
                if ((this.alignment & 2) != 0) {
                    curX = x + (this.width - this.lineWidths[i] >> 1); // horizontal centre
                }

                if (this.lines[i] != null) {
                    Screen.drawString(curX, curY, this.lines[i], this.fontIndex);
                }
            }
            curY += Palette.lineHeights[this.fontIndex] + Palette.lineGaps[this.fontIndex]; // advance by line height + line gap
        }
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getTextHeight() {
        return this.textHeight;
    }
}
