/*
 * Breaks a string into lines that fit a padded width and draws them at a vertical scroll offset.
 * The constructor runs wrapText twice: first with null arrays to count lines, then to fill the
 * arrays sized from that count, so both passes must follow identical branching. textHeight stacks
 * the line heights plus spacing and is what callers compare against height to decide on scrolling.
 * draw walks the lines top to bottom from the scrolled origin, skipping lines above the box and
 * stopping below it.
 */
package app.ui.widget;

import app.graphics.BitmapFont;
import app.graphics.Graphics;

public final class WrappedText {
    private String[] lines;
    private int lineCount;
    private int[] lineWidths;
    private int width;
    private int height;
    private int wrapWidth;
    private int font;
    private int flags;
    private int textHeight;
    private int scrollOffset;

    public WrappedText(String text, int fontIndex, int w, int h, int padding, int f) {
        width = w;
        height = h;
        // Padding is removed from both sides, so a width of 300 with padding 7 wraps at 286
        // pixels.
        wrapWidth = w - (padding << 1);
        font = fontIndex;
        flags = f;
        lineCount = wrapText(text, null, null);
        lines = new String[lineCount];
        lineWidths = new int[lineCount];
        wrapText(text, lines, lineWidths);
        // Spacing is added only between lines; 3 lines with baseline 20 and spacing 4 give 68
        // pixels.
        textHeight = BitmapFont.baselines[font] * lineCount
                + BitmapFont.extraSpacing[font] * (lineCount - 1);
    }

    // With null arrays only the line count is computed; otherwise the lines and their widths are filled in.
    private int wrapText(String text, String[] lineOut, int[] widthOut) {
        int pos = 0;
        int lineStart = 0;
        int lineIdx = 0;
        // Index of the last space that still fit on the current line; equal to lineStart means no
        // break point has been found yet on this line.
        int lastSpace = 0;
        int lastSpaceWidth = 0;
        String lastSpaceStr = null;
        int textLen = text.length();

        while (pos < textLen) {
            char ch = text.charAt(pos);
            if (ch == ' ') {
                String word = text.substring(lineStart, pos);
                int wordWidth = BitmapFont.measureText(word, font);
                // A line must be strictly narrower than wrapWidth; a segment that fits becomes the
                // new candidate break but nothing is emitted yet.
                if (wordWidth < wrapWidth) {
                    lastSpaceWidth = wordWidth;
                    lastSpaceStr = word;
                    lastSpace = pos;
                } else if (lineStart == lastSpace) {
                    if (lineOut != null) {
                        lineOut[lineIdx] = word;
                        widthOut[lineIdx] = wordWidth;
                    }
                    lineStart = pos + 1;
                    lastSpaceStr = null;
                    lastSpaceWidth = 0;
                    lastSpace = pos + 1;
                    lineIdx++;
                } else {
                    if (lineOut != null) {
                        lineOut[lineIdx] = lastSpaceStr;
                        widthOut[lineIdx] = lastSpaceWidth;
                    }
                    // Emits text up to the last fitting space, then steps pos back so the loop's
                    // increment returns to this same character and re-measures it against the new
                    // line start.
                    pos--;
                    lineStart = lastSpace + 1;
                    lastSpace++;
                    lastSpaceStr = null;
                    lastSpaceWidth = 0;
                    lineIdx++;
                }
            } else if (ch == '\n') {
                String word = text.substring(lineStart, pos);
                int wordWidth = BitmapFont.measureText(word, font);
                if (wordWidth < wrapWidth) {
                    if (lineOut != null) {
                        lineOut[lineIdx] = word;
                        widthOut[lineIdx] = wordWidth;
                    }
                    lineStart = pos + 1;
                    lastSpaceStr = null;
                    lastSpaceWidth = 0;
                    lastSpace = pos + 1;
                    lineIdx++;
                } else if (lineStart == lastSpace) {
                    if (lineOut != null) {
                        lineOut[lineIdx] = word;
                        widthOut[lineIdx] = wordWidth;
                    }
                    lineStart = pos + 1;
                    lastSpaceStr = null;
                    lastSpaceWidth = 0;
                    lastSpace = pos + 1;
                    lineIdx++;
                } else {
                    if (lineOut != null) {
                        lineOut[lineIdx] = lastSpaceStr;
                        widthOut[lineIdx] = lastSpaceWidth;
                    }
                    pos--;
                    lineStart = lastSpace + 1;
                    lastSpace++;
                    lastSpaceStr = null;
                    lastSpaceWidth = 0;
                    lineIdx++;
                }
            }
            pos++;
        }

        // The trailing text has no space after it, so it is measured here; a fitting tail is
        // written only by the final block below.
        String lastWord = text.substring(lineStart, textLen);
        int lastWordWidth = BitmapFont.measureText(lastWord, font);
        if (lastWordWidth < wrapWidth) {
            // last word fits, handled below
        } else if (lineStart == lastSpace) {
            if (lineOut != null) {
                lineOut[lineIdx] = lastWord;
                widthOut[lineIdx] = lastWordWidth;
            }
        } else {
            if (lineOut != null) {
                lineOut[lineIdx] = lastSpaceStr;
                widthOut[lineIdx] = lastSpaceWidth;
            }
            lineStart = lastSpace + 1;
            lineIdx++;
        }

        // Always adds one line for the remaining text, so empty input still gives a line count of
        // 1.
        if (lineOut != null) {
            lineOut[lineIdx] = text.substring(lineStart, textLen);
            widthOut[lineIdx] = BitmapFont.measureText(lineOut[lineIdx], font);
        }
        lineIdx++;
        return lineIdx;
    }

    /**
     * The stored value is the passed offset; callers pass negative values to push short text down,
     * as setLayout does.
     */
    public final void setScrollOffset(int offset) {
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > textHeight - height) {
            scrollOffset = textHeight - height;
        }
        scrollOffset = offset;
    }

    public final int getTextHeight() {
        return textHeight;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    /**
     * Flag 0x1 clips to the box and flag 0x2 centres each line horizontally; UiElement passes 2,
     * so it centres while ClipRect does the clipping.
     */
    public final void draw(int x, int y) {
        if ((flags & 0x1) != 0) {
            Graphics.setClip(x, y, width, height);
        }
        int lineY = -scrollOffset + y;
        for (int i = 0; i < lineCount; i++) {
            // Skips lines whose bottom is at or above the box top, and returns at the first line
            // starting below the box bottom, since later lines lie lower still.
            if (BitmapFont.baselines[font] + lineY > y) {
                if (lineY > y + height) {
                    return;
                }
                int drawX = x;
                if ((flags & 0x2) != 0) {
                    // Centres using the width recorded while wrapping, so a 100-pixel line in a
                    // 300-pixel box starts 100 pixels in.
                    drawX += (width - lineWidths[i]) >> 1;
                }
                if (lines[i] != null) {
                    Graphics.drawText(drawX, lineY, lines[i], font);
                }
            }
            lineY += BitmapFont.baselines[font] + BitmapFont.extraSpacing[font];
        }
    }
}
