/*
 * Wraps a string into lines that fit a box, then draws the lines shifted up by a scroll offset.
 * The constructor runs wrapText twice: once with null buffers to count the lines, then again into
 * arrays of that size. Both passes take the same branches, so the counts agree. textHeight is the
 * full wrapped height that Control compares with the box to decide whether to scroll.
 */
package app.ui.widget2;

import app.graphics.Canvas;
import app.graphics.Font;

public final class TextLayout
{
	private int width;
	private int height;
	private int fontId;
	private int textHeight;
	private int flags;
	private String[] lines;
	private int[] lineWidths;
	private int lineCount;
	/**
	 * Width available for a line: the box width minus padding on both sides.
	 */
	private int wrapWidth;
	/**
	 * Pixels the text is moved up; a negative value moves it down.
	 */
	private int scrollOffset;

	public TextLayout( String text, int fontId, int width, int height, int padding, int flags )
	{
		this.width = width;
		this.height = height;
		wrapWidth = width - ( padding << 1 );
		this.fontId = fontId;
		this.flags = flags;
		// first pass only counts the lines, second pass fills the buffers
		lineCount = wrapText( text, null, null );
		lines = new String[ lineCount ];
		lineWidths = new int[ lineCount ];
		wrapText( text, lines, lineWidths );
		// Line spacing falls only between lines: 3 lines of height 20 with spacing 4 give 68.
		textHeight = Font.heights[ fontId ] * lineCount + Font.lineSpacing[ fontId ] * ( lineCount - 1 );
	}

	// Breaks the text at spaces and newlines so each line fits in wrapWidth; returns the line count.
	private int wrapText( String text, String[] lineBuf, int[] widthBuf )
	{
		int len = text.length();
		int lastSpaceW = 0;
		int lineIdx = 0;
		int lastStart = 0;
		String lastLine = null;
		int start = 0;
		int idx = 0;
		while ( idx < len )
		{
			char ch = text.charAt( idx );
			switch ( ch )
			{
			case 32:
				String candidate1 = text.substring( start, idx );
				int w1 = Font.stringWidth( candidate1, fontId );
				// The fit is strict, so a prefix exactly wrapWidth wide is too wide.
				if ( w1 < wrapWidth )
				{
					lastSpaceW = w1;
					lastLine = candidate1;
					lastStart = idx;
				}
				else if ( start == lastStart )
				{
					if ( lineBuf != null )
					{
						lineBuf[ lineIdx ] = candidate1;
						widthBuf[ lineIdx ] = w1;
					}
					lastStart = idx + 1;
					lastLine = null;
					start = lastStart;
					lastSpaceW = 0;
					lineIdx++;
				}
				else
				{
					if ( lineBuf != null )
					{
						lineBuf[ lineIdx ] = lastLine;
						widthBuf[ lineIdx ] = lastSpaceW;
					}
					// start after the last fitting break and look at this character again
					lastStart++;
					idx--;
					lastLine = null;
					start = lastStart;
					lastSpaceW = 0;
					lineIdx++;
				}
				break;
			case 10:
				String paragraph = text.substring( start, idx );
				int w2 = Font.stringWidth( paragraph, fontId );
				// A newline always closes a line, since lineIdx advances after every branch. When
				// the text before it is too wide and an earlier break fits, that break is used and
				// the newline is scanned again.
				if ( w2 < wrapWidth )
				{
					if ( lineBuf != null )
					{
						lineBuf[ lineIdx ] = paragraph;
						widthBuf[ lineIdx ] = w2;
					}
					lastLine = null;
					lastStart = idx + 1;
					start = idx + 1;
					lastSpaceW = 0;
				}
				else if ( start == lastStart )
				{
					if ( lineBuf != null )
					{
						lineBuf[ lineIdx ] = paragraph;
						widthBuf[ lineIdx ] = w2;
					}
					lastStart = idx + 1;
					lastLine = null;
					start = lastStart;
					lastSpaceW = 0;
				}
				else
				{
					if ( lineBuf != null )
					{
						lineBuf[ lineIdx ] = lastLine;
						widthBuf[ lineIdx ] = lastSpaceW;
					}
					start = lastStart + 1;
					idx--;
					lastStart++;
					lastLine = null;
					lastSpaceW = 0;
				}
				lineIdx++;
			}
			idx++;
		}
		// The tail after the last break gets the same treatment: when it is too wide and a fitting
		// break exists, the text before that break is emitted first.
		String finalLine = text.substring( start, len );
		int wFinal = Font.stringWidth( finalLine, fontId );
		if ( wFinal >= wrapWidth )
		{
			if ( start == lastStart )
			{
				if ( lineBuf != null )
				{
					lineBuf[ lineIdx ] = finalLine;
					widthBuf[ lineIdx ] = wFinal;
				}
			}
			else
			{
				if ( lineBuf != null )
				{
					lineBuf[ lineIdx ] = lastLine;
					widthBuf[ lineIdx ] = lastSpaceW;
				}
				start = lastStart + 1;
				lineIdx++;
			}
		}
		if ( lineBuf != null )
		{
			lineBuf[ lineIdx ] = text.substring( start, len );
			widthBuf[ lineIdx ] = Font.stringWidth( lineBuf[ lineIdx ], fontId );
		}
		// The count is at least 1; empty text yields one empty line.
		return lineIdx + 1;
	}

	public final int getWidth()
	{
		return width;
	}

	// The clamps act on the previous offset; the new offset is stored as given (negative values center short text).
	public final void setScrollOffset( int scrollOffset )
	{
		if ( this.scrollOffset < 0 )
		{
			this.scrollOffset = 0;
		}
		if ( this.scrollOffset > textHeight - height )
		{
			this.scrollOffset = textHeight - height;
		}
		this.scrollOffset = scrollOffset;
	}

	public final void draw( int x, int y )
	{
		if ( ( flags & 1 ) != 0 )
		{
			Canvas.drawRect( x, y, width, height );
		}
		int screenY = -scrollOffset + y;
		for ( int i = 0; i < lineCount; i++ )
		{
			// A line is drawn when its bottom is below the box top; once a line's top passes the
			// box bottom, the loop stops.
			if ( Font.heights[ fontId ] + screenY > y )
			{
				if ( screenY > height + y )
				{
					break;
				}
				// flag 2 centers each line horizontally
				int drawX = ( flags & 2 ) != 0 ? ( width - lineWidths[ i ] >> 1 ) + x : x;
				if ( lines[ i ] != null )
				{
					Canvas.drawString( drawX, screenY, lines[ i ], fontId );
				}
			}
			screenY += Font.heights[ fontId ] + Font.lineSpacing[ fontId ];
		}
	}

	public final int getHeight()
	{
		return height;
	}

	public final int getTextHeight()
	{
		return textHeight;
	}
}
