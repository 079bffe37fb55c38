/*
 * Breaks a string into lines no wider than a padded width and draws them with a vertical scroll
 * offset inside a fixed box. The constructor runs splitLines twice, first with null arrays to
 * count lines and then to fill the line strings and their pixel widths, and derives the total text
 * height from the count. setScroll sets the offset that drawLines subtracts, and comparing
 * getTextHeight with getHeight tells a caller whether scrolling is needed.
 */
package app.ui;

import app.render.FontData;
import app.render.TextRenderer;

public final class WrappedText
{
    private int scroll;
    private int width;
    private int contentHeight;
    private int wrapWidth;
    private int lineCount;
    private int font;
    private int align;
    private String[] lines;
    private int[] pixelWidths;
    private int height;

    /**
     * wrapWidth is the box width less hPad on each side, e.g. 400 with pad 7 leaves 386. The total
     * height counts baseline once between each pair of lines, so 3 lines of height 20 with
     * baseline 4 give 68.
     */
    public WrappedText(String text, int fontIdx, int w, int h, int hPad, int alignment)
    {
        width = w;
        height = h;
        wrapWidth = w - (hPad << 1);
        font = fontIdx;
        align = alignment;
        lineCount = splitLines(text, null, null);
        lines = new String[lineCount];
        pixelWidths = new int[lineCount];
        splitLines(text, lines, pixelWidths);
        contentHeight = FontData.lineHeight[font] * lineCount + FontData.baseline[font] * (lineCount - 1);
    }

    /**
     * Splits text into lines that fit within wrapWidth, using the current font.
     * If outLines is null, just counts lines. If non-null, fills the arrays.
     * Returns the number of lines needed.
     */
    private int splitLines(String text, String[] outLines, int[] outWidths)
    {
        int lineIdx = 0;
        int len = text.length();
        String lastBreak = null;
        int lastBreakWidth = 0;
        int lineStart = 0;
        int lastBreakEnd = 0;

        // Each space offers a break point: the text from lineStart up to it is kept as lastBreak
        // while it is narrower than wrapWidth, and a segment exactly as wide counts as too wide.
        for (int i = 0; i < len; i++)
        {
            char ch = text.charAt(i);
            switch (ch)
            {
                case '\n':
                {
                    String segment = text.substring(lineStart, i);
                    int segWidth = FontData.measureWidth(segment, font);
                    if (segWidth < wrapWidth)
                    {
                        if (outLines != null)
                        {
                            outLines[lineIdx] = segment;
                            outWidths[lineIdx] = segWidth;
                        }
                        lastBreak = null;
                        lineStart = i + 1;
                        lastBreakEnd = lineStart;
                        lastBreakWidth = 0;
                    }
                    else
                    {
                        // lineStart equal to lastBreakEnd means no break fits on this line yet, so
                        // the overlong segment is emitted whole; otherwise the last fitting
                        // segment is emitted and this newline is read again against the new line.
                        if (lineStart == lastBreakEnd)
                        {
                            if (outLines != null)
                            {
                                outLines[lineIdx] = segment;
                                outWidths[lineIdx] = segWidth;
                            }
                            lineStart = i + 1;
                            lastBreakEnd = lineStart;
                        }
                        else
                        {
                            if (outLines != null)
                            {
                                outLines[lineIdx] = lastBreak;
                                outWidths[lineIdx] = lastBreakWidth;
                            }
                            lineStart = lastBreakEnd + 1;
                            // Stepping i back makes the loop revisit this character, and
                            // lastBreakEnd++ lands on the new lineStart to mark that the fresh
                            // line has no break yet.
                            i--;
                            lastBreakEnd++;
                            lastBreakWidth = 0;
                            lastBreak = null;
                        }
                    }
                    lineIdx++;
                    continue;
                }
                case ' ':
                {
                    String word = text.substring(lineStart, i);
                    int word_w = FontData.measureWidth(word, font);
                    if (word_w < wrapWidth)
                    {
                        lastBreakWidth = word_w;
                        lastBreak = word;
                        lastBreakEnd = i;
                        continue;
                    }
                    // A word too wide on its own goes out as a line by itself rather than being
                    // split inside the word.
                    if (lineStart == lastBreakEnd)
                    {
                        if (outLines != null)
                        {
                            outLines[lineIdx] = word;
                            outWidths[lineIdx] = word_w;
                        }
                        lastBreak = null;
                        lineStart = i + 1;
                        lastBreakEnd = lineStart;
                        lastBreakWidth = 0;
                    }
                    else
                    {
                        if (outLines != null)
                        {
                            outLines[lineIdx] = lastBreak;
                            outWidths[lineIdx] = lastBreakWidth;
                        }
                        lineStart = lastBreakEnd + 1;
                        i--;
                        lastBreakEnd++;
                        lastBreakWidth = 0;
                        lastBreak = null;
                    }
                    lineIdx++;
                    continue;
                }
            }
        }

        // Handle the final segment after the last matched whitespace
        String remaining = text.substring(lineStart, len);
        int remaining_w = FontData.measureWidth(remaining, font);
        // The tail after the last space may still be too wide. With wrapWidth 100, words 40 wide
        // and spaces 10, "aaa bbb ccc" emits "aaa bbb" (90) here and leaves "ccc" for the last
        // line.
        if (remaining_w >= wrapWidth)
        {
            if (lineStart == lastBreakEnd)
            {
                if (outLines != null)
                {
                    outLines[lineIdx] = remaining;
                    outWidths[lineIdx] = remaining_w;
                }
            }
            else
            {
                if (outLines != null)
                {
                    outLines[lineIdx] = lastBreak;
                    outWidths[lineIdx] = lastBreakWidth;
                }
                lineStart = lastBreakEnd + 1;
                lineIdx++;
            }
        }

        // Store the current remainder as the last line and count it
        if (outLines != null)
        {
            outLines[lineIdx] = text.substring(lineStart, len);
            outWidths[lineIdx] = FontData.measureWidth(outLines[lineIdx], font);
        }
        // The last line is always counted, so an empty string yields one empty line.
        lineIdx++;
        return lineIdx;
    }

    public final int getWidth()
    {
        return width;
    }

    /**
     * Offset subtracted from each line's y in drawLines; a negative value moves the text down,
     * which Widget.initLayout uses to centre short text.
     */
    public final void setScroll(int y)
    {
        if (scroll < 0)
            scroll = 0;
        if (scroll > contentHeight - height)
            scroll = contentHeight - height;
        scroll = y;
    }

    /**
     * Draws all lines clipped to the bounds between y and height+y.
     */
    public final void drawLines(int x, int y)
    {
        // Alignment bit 1 passes the box to TextRenderer.setClip, and bit 2 centres each line
        // using its stored pixel width.
        if ((align & 1) != 0)
            TextRenderer.setClip(x, y, width, height);
        int baseY = -scroll + y;
        for (int i = 0; i < lineCount; i++)
        {
            if (FontData.lineHeight[font] + baseY > y)
            {
                if (baseY > height + y)
                    return;
                int curX = (align & 2) != 0
                    ? (width - pixelWidths[i] >> 1) + x
                    : x;
                if (lines[i] != null)
                    TextRenderer.drawText(curX,
                        baseY,
                        lines[i],
                        font);
            }
            // Each step adds the same line height plus baseline gap that contentHeight counts, so
            // the scroll range matches what is drawn.
            baseY += FontData.lineHeight[font] + FontData.baseline[font];
        }
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getTextHeight()
    {
        return contentHeight;
    }
}
