/*
 * A widget whose behaviour is chosen by the integer type given at construction. The types cover
 * sprite buttons, text buttons, toggles, a scrolling text box, a letter picker, a spinner and text
 * rows. The constructor sizes a hit box of halfWidth by halfHeight around the centre (posX, posY).
 * Pointer input goes through moveHover, handlePress and handleRelease, update(delta) advances the
 * animations, and draw(x, y) paints at an offset. The low byte of styleFlags is the enabled state,
 * where 1 means enabled; the higher bits hold transient state: 256 while held, 512 as a one-shot
 * click, 1024 toggled, 2048 set with 512 on release, and 4096 hidden.
 */
package app.ui.widget2;

import app.graphics.Canvas;
import app.graphics.Font;
import app.graphics.SpriteRenderer;
import app.network.social.ReportScoreAction;
import app.social.flow.Joypad;
import app.social.flow.Scroller;
import app.social.flow.ViewOffsets;
import app.util.StringTable;
import app.util.TrigTables;

public final class Control
{
	private int id;
	/**
	 * Every value from 0 to 13 gets its own sizing in the constructor; draw and update switch on
	 * it too.
	 */
	private int type;
	/**
	 * For text types this is a StringTable index rather than a sprite; types 0, 4 and 8 draw it as
	 * a sprite.
	 */
	private int spriteId;
	private String text;
	private int posX;
	private int posY;
	private int halfWidth;
	private int halfHeight;
	private int dragY;
	/**
	 * Passed to Joypad.readButton on a fresh press; -1 skips the call, as does releaseSound on a
	 * click.
	 */
	private int soundOn;
	private int releaseSound;
	private int fontId;
	private int styleFlags;
	/**
	 * Used in place of 65536 as the drawScaled value while the control is held; 81920 is 1.25 in
	 * 16.16 fixed point.
	 */
	private int alpha;
	/**
	 * Fade level from 0 to 65536; draw paints nothing at 0, so a control that starts disabled
	 * stays invisible until update raises it.
	 */
	private int fade;
	private int shadowSprite;
	private int tint;
	private ClipArea clipArea;
	private TextLayout textLayout;
	/**
	 * Bit 1, set by enableDragLock, makes a press raise 512 at once, and a release then sets
	 * neither 512 nor 2048.
	 */
	private int flags;
	private ScrollBar scrollBar;
	private Scroller scroller;
	/**
	 * True between a hit press and the release; type 3 drags its scroller only while this holds.
	 */
	private boolean pressed;
	/**
	 * Free-running angle whose low 16 bits map to a full turn in draw.
	 */
	private int spinAngle;
	private static String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Index into letters; tryDrag wraps it in both directions, so it stays in 0..25.
	 */
	private int letterIndex;
	/**
	 * Scale of the upper arrow sprite, resting at 65536 and sprung back toward it by update;
	 * altBarOffset is the lower arrow.
	 */
	private int barOffset;
	private int barSpeed;
	private int altBarOffset;
	private int altBarSpeed;
	private String leftText;
	private String rightText;
	/**
	 * Bit number tested against ViewOffsets.offsetX when a type 9 control is drawn.
	 */
	private int stateIndex;
	private int iconSprite;
	private int value;
	/**
	 * Font index for type 5 labels, used both to size and to draw them.
	 */
	private int textStyle;

	public Control(int id, int type, int spriteId, int styleFlags)
	{
		this.id = id;
		this.type = type;
		this.spriteId = spriteId;
		fontId = 1;
		posX = 0;
		posY = 0;
		soundOn = -1;
		releaseSound = -1;
		boolean hasPressSound = type == 4 || type == 13 || type == 1 || type == 2 || type == 12 || type == 0 || type == 9 || type == 11;
		if ( hasPressSound )
		{
			soundOn = 27;
		}
		this.styleFlags = styleFlags;
		alpha = 81920;
		// isEnabled reads styleFlags, so it must run after the assignment above; an enabled
		// control starts fully faded in.
		if ( isEnabled() )
		{
			fade = 65536;
		}
		shadowSprite = -1;
		tint = 0;
		switch ( type )
		{
		case 0:
		case 4:
		case 8:
			halfWidth = SpriteRenderer.getWidth( spriteId ) >> 1;
			halfHeight = SpriteRenderer.getHeight( spriteId ) >> 1;
			break;
		case 1:
			int textWidth = 0;
			if ( spriteId >= 0 )
			{
				text = StringTable.getString( spriteId );
				textWidth = Font.stringWidth( text, fontId );
			}
			// The text width is widened by ReportScoreAction.totalWidth and then halved; the
			// height comes from sprite 149 whatever the text.
			halfWidth = ReportScoreAction.totalWidth( textWidth ) >> 1;
			halfHeight = SpriteRenderer.getHeight( 149 ) >> 1;
			break;
		case 2:
		case 12:
			textWidth = 0;
			if ( spriteId >= 0 )
			{
				text = StringTable.getString( spriteId );
				textWidth = Font.stringWidth( text, fontId );
			}
			halfWidth = ReportScoreAction.paddedWidth( textWidth ) >> 1;
			halfHeight = SpriteRenderer.getHeight( 149 ) >> 1;
			break;
		case 13:
			fontId = 1;
			text = StringTable.getString( spriteId );
			halfWidth = ReportScoreAction.totalWidth( Font.stringWidth( text, 1 ) ) >> 1;
			halfHeight = Font.heights[ 0 ] >> 1;
			iconSprite = -1;
			break;
		case 3:
			halfWidth = 0;
			halfHeight = 0;
			break;
		case 11:
			halfWidth = Font.stringWidth( "W", 0 ) >> 1;
			// The centre lies on the letter, so half its height plus one full arrow sprite covers
			// a letter with an arrow above and below.
			halfHeight = SpriteRenderer.getHeight( 187 ) + ( Font.heights[ 0 ] >> 1 );
			barOffset = 65536;
			barSpeed = 0;
			altBarOffset = 65536;
			altBarSpeed = 0;
			break;
		case 5:
			textStyle = 1;
			if ( spriteId >= 0 )
			{
				setTextAndSize( StringTable.getString( spriteId ) );
			}
			break;
		case 9:
			halfWidth = 250;
			// 304 >> 9 scales by 304/512; a sprite height of 100 gives 30400 >> 9 = 59.
			halfHeight = SpriteRenderer.getHeight( 184 ) * 304 >> 9;
			if ( spriteId >= 0 )
			{
				text = StringTable.getString( spriteId );
			}
			break;
		case 10:
			halfWidth = 32;
			halfHeight = 32;
			break;
		case 6:
			halfWidth = 425;
			halfHeight = Font.heights[ 2 ] >> 1;
			break;
		case 7:
			halfWidth = SpriteRenderer.getWidth( 181 ) >> 1;
			halfHeight = SpriteRenderer.getHeight( 181 ) >> 1;
		}
	}

	// Hit test at (x, y); with b set the hit area of button types is doubled.
	private boolean tryDrag( int x, int y, boolean b )
	{
		if ( ( styleFlags & 255 ) == 1 && type != 8 )
		{
			int w = halfWidth;
			int h = halfHeight;
			if ( b && ( type == 4 || type == 13 || type == 1 || type == 2 || type == 12 || type == 0 ) )
			{
				w <<= 1;
				h <<= 1;
			}
			// The bounds are inclusive, so a point exactly w from the centre still hits.
			if ( Math.abs( posX - x ) <= w && Math.abs( posY - y ) <= h )
			{
				dragY = y;
				if ( textLayout != null && scroller != null )
				{
					scroller.startDrag( y );
					scrollBar.resetTimeout();
				}
				pressed = true;
				if ( ( styleFlags & 256 ) == 0 )
				{
					if ( ( flags & 1 ) == 0 )
					{
						setFlag( 256 );
					}
					else
					{
						setFlag( 768 );
					}
					if ( soundOn != -1 )
					{
						Joypad.readButton( soundOn );
					}
					// letter picker: upper half steps forward, lower half steps back
					if ( type == 11 )
					{
						if ( dragY < posY )
						{
							barSpeed += 4096;
							letterIndex++;
							if ( letterIndex >= letters.length() )
							{
								letterIndex = 0;
							}
						}
						else if ( dragY > posY )
						{
							altBarSpeed += 4096;
							letterIndex--;
							if ( letterIndex < 0 )
							{
								letterIndex = letters.length() - 1;
							}
						}
					}
				}
			}
			else
			{
				// A miss drops the held state but leaves bits 512 and 1024 alone.
				pressed = false;
				clearFlag( 256 );
			}
			return ( styleFlags & 256 ) != 0;
		}
		return false;
	}

	/**
	 * The shadow sprite is drawn only while the control is held, and with the same scale value.
	 */
	private void drawSprite(int x, int y)
	{
		int alphaVal = 65536;
		if ((styleFlags & 256) != 0)
		{
			alphaVal = alpha;
		}
		SpriteRenderer.drawScaled( spriteId, posX + x, posY + y, alphaVal );
		if (shadowSprite >= 0 && (styleFlags & 256) != 0)
		{
			SpriteRenderer.drawScaled( shadowSprite, posX + x, posY + y, alphaVal );
		}
	}

	private void setFlag( int mask )
	{
		if ( ( styleFlags & mask ) != mask )
		{
			styleFlags |= mask;
		}
	}

	private void clearFlag( int mask )
	{
		if ( ( styleFlags & mask ) != 0 )
		{
			styleFlags &= ~mask;
		}
	}

	public final void clearState()
	{
		// 2816 is 256 | 512 | 2048, so held and click state are cleared while the toggle bit and
		// the enabled byte stay.
		styleFlags &= ~2816;
		if ( scroller != null )
		{
			scroller.reset();
			scrollBar.resetTimeout();
		}
	}

	public final void setValue( int value )
	{
		this.value = value;
	}

	public final void setPosition( int x, int y )
	{
		posX = x;
		posY = y;
	}

	/**
	 * A null text gives width 0. Types 2 and 12 get the toggle padding, and every other type gets
	 * the type 1 sizing.
	 */
	public final void setText( String text )
	{
		this.text = text;
		int textWidth = 0;
		if ( this.text != null )
		{
			textWidth = Font.stringWidth( this.text, fontId );
		}
		if ( type == 2 || type == 12 )
		{
			halfWidth = ReportScoreAction.paddedWidth( textWidth ) >> 1;
			halfHeight = SpriteRenderer.getHeight( 149 ) >> 1;
		}
		else
		{
			halfWidth = ReportScoreAction.totalWidth( textWidth ) >> 1;
			halfHeight = SpriteRenderer.getHeight( 149 ) >> 1;
		}
	}

	/**
	 * The layout is always built with font 1, padding 10 and centred lines. Overflow becomes the
	 * scroller's range: text 300 high in a box 200 high scrolls over 100.
	 */
	public final void initTextLayout( String text, int fontId, int width, int height, int padding, int flags )
	{
		halfWidth = width >> 1;
		halfHeight = height >> 1;
		textLayout = new TextLayout( text, 1, width, height, 10, 2 );
		clipArea = new ClipArea();
		if ( textLayout.getTextHeight() > textLayout.getHeight() )
		{
			scroller = new Scroller( textLayout.getTextHeight() - textLayout.getHeight() );
			scrollBar = new ScrollBar( false );
			scrollBar.setRange( textLayout.getTextHeight(), textLayout.getHeight() );
		}
		else
		{
			// text fits: center it vertically
			textLayout.setScrollOffset( -( textLayout.getHeight() - textLayout.getTextHeight() ) >> 1 );
		}
	}

	public final void setToggled( boolean toggled )
	{
		if ( toggled )
		{
			setFlag( 1024 );
		}
		else
		{
			clearFlag( 1024 );
		}
	}

	public final int getValue()
	{
		return value;
	}

	public final void setId( int id )
	{
		this.id = id;
	}

	/**
	 * spriteId is read as a StringTable index for the text.
	 */
	public final void initSprite( int width, int height )
	{
		initTextLayout( StringTable.getString( spriteId ), 1, width, height, 10, 2 );
	}

	/**
	 * A null text leaves the previous text and size unchanged.
	 */
	public final void setTextAndSize( String text )
	{
		if ( text != null )
		{
			this.text = text;
			halfWidth = Font.stringWidth( text, textStyle ) >> 1;
			halfHeight = Font.heights[ textStyle ] >> 1;
		}
	}

	public final void enableDragLock()
	{
		flags = 1;
	}

	/**
	 * Takes a full width and stores its half; setHalfHeight does the same for height.
	 */
	public final void setHalfWidth( int width )
	{
		halfWidth = width >> 1;
	}

	public final void setLeftText( String leftText )
	{
		this.leftText = leftText;
	}

	/**
	 * First contact uses the normal, undoubled hit box.
	 */
	public final boolean moveHover( int x, int y )
	{
		return tryDrag( x, y, false );
	}

	public final void resetSounds()
	{
		soundOn = -1;
		releaseSound = -1;
	}

	public final void setHalfHeight( int height )
	{
		halfHeight = height >> 1;
	}

	public final void setLabel( String text )
	{
		this.text = text;
	}

	/**
	 * While held, type 3 drags its scroller, and other types re-run the hit test with the doubled
	 * box. A halfWidth of 40 tolerates drifting 80 from the centre before the hold is dropped.
	 */
	public final boolean handlePress( int x, int y )
	{
		if ( ( styleFlags & 255 ) != 1 || type == 8 )
		{
			return false;
		}
		switch ( type )
		{
		case 3:
			if ( pressed )
			{
				if ( scroller != null )
				{
					scroller.dragTo( y );
					scrollBar.resetTimeout();
				}
				return true;
			}
			break;
		default:
			if ( ( styleFlags & 256 ) != 0 )
			{
				return tryDrag( x, y, true );
			}
		}
		return false;
	}

	public final int getId()
	{
		return id;
	}

	public final void setStyle( int style )
	{
		// Only the low byte is replaced; bits 8 to 15 are kept, and clearState then runs.
		styleFlags = styleFlags & 0xFF00 | style;
		if ( ( styleFlags & 0 ) == 0 )
		{
			clearState();
		}
	}

	public final void setRightText( String rightText )
	{
		this.rightText = rightText;
	}

	/**
	 * A release is a click only while held and within twice the half extents. Toggle types flip
	 * bit 1024, and true is returned for a click.
	 */
	public final boolean handleRelease( int x, int y )
	{
		if ( ( styleFlags & 255 ) == 1 && type != 8 && ( styleFlags & 256 ) != 0 )
		{
			clearFlag( 256 );
			pressed = false;
			if ( scroller != null )
			{
				scroller.settle();
			}
			if ( Math.abs( posX - x ) <= halfWidth << 1 && Math.abs( posY - y ) <= halfHeight << 1 )
			{
				if ( ( flags & 1 ) == 0 )
				{
					setFlag( 2560 );
				}
				if ( type == 2 || type == 12 )
				{
					styleFlags ^= 1024;
				}
				if ( releaseSound != -1 )
				{
					Joypad.readButton( releaseSound );
				}
				return true;
			}
		}
		return false;
	}

	public final void setTint( int tint )
	{
		this.tint = tint;
	}

	public final void draw( int x, int y )
	{
		// A hidden control or one whose fade has reached 0 draws nothing and returns before any
		// type branch.
		if ( ( styleFlags & 4096 ) != 0 || fade <= 0 )
		{
			return;
		}
		switch ( type )
		{
		case 0:
			if ( fade > 0 )
			{
				// slides in from the nearer screen edge while fading in
				int top = -halfHeight;
				if ( posY > 376 )
				{
					top = halfHeight + 752;
				}
				// The angle falls from 90 to 0 as fade rises from 0 to 65536; py moves between top
				// and the resting y in proportion to TrigTables.sin of that angle.
				int py = top + ( TrigTables.sin( 90 - ( fade * 90 >> 16 ) ) * ( posY + y - top ) >> 16 );
				if ( ( styleFlags & 256 ) == 0 )
				{
					SpriteRenderer.draw( spriteId, posX + x, py );
				}
				else
				{
					SpriteRenderer.drawScaled( spriteId, posX + x, py, alpha );
				}
			}
			break;
		case 4:
		case 8:
			drawSprite( x, y );
			break;
		case 1:
			int screenX = x + posX;
			int screenY = y + posY;
			int textW = text != null ? Font.stringWidth( text, 1 ) : 0;
			int charH = Font.heights[ 1 ];
			int sliderW = halfWidth << 1;
			ReportScoreAction.drawSlider( tint, screenX, screenY - halfHeight, ReportScoreAction.centerOffset( sliderW ), ( styleFlags & 256 ) != 0, true );
			Canvas.drawString( screenX - ( textW >> 1 ), screenY - ( charH >> 1 ) + 0, text, 1 );
			break;
		case 13:
			screenX = x + posX;
			screenY = y + posY;
			textW = text != null ? Font.stringWidth( text, fontId ) : 0;
			charH = Font.heights[ fontId ];
			sliderW = halfWidth << 1;
			int centerOff = ReportScoreAction.centerOffset( sliderW );
			// Type 13 draws its slider from the left edge, not the centre, and puts the icon at
			// the right end.
			ReportScoreAction.drawSlider( 0, screenX - halfWidth, screenY - ( SpriteRenderer.getHeight( 149 ) >> 1 ), centerOff, ( styleFlags & 256 ) != 0, false );
			int iconW = SpriteRenderer.getWidth( iconSprite );
			int textOff = sliderW - iconW;
			if ( ( styleFlags & 256 ) == 0 )
			{
				SpriteRenderer.draw( iconSprite, halfWidth + screenX - ( iconW >> 1 ), screenY );
			}
			else
			{
				SpriteRenderer.drawScaled( iconSprite, halfWidth + screenX - ( iconW >> 1 ), screenY, alpha );
			}
			// The text is centred in the space left of the icon. With halfWidth 100 and an icon 40
			// wide, textOff is 160, and a 60-wide text starts 50 from the left edge.
			Canvas.drawString( screenX - halfWidth + ( textOff - textW >> 1 ), screenY - ( charH >> 1 ) + 0, text, fontId );
			break;
		case 12:
			screenX = x + posX;
			screenY = y + posY;
			textW = text != null ? Font.stringWidth( text, 1 ) : 0;
			charH = Font.heights[ 1 ];
			int markerW = ( halfWidth << 1 ) - 176;
			ReportScoreAction.drawMarker( screenX, screenY - ( SpriteRenderer.getHeight( 170 ) >> 1 ), markerW, isToggled() );
			Canvas.drawString( screenX - ( textW >> 1 ), screenY - ( charH >> 1 ) + 0, text, 1 );
			break;
		case 2:
			screenX = x + posX;
			screenY = y + posY;
			textW = text != null ? Font.stringWidth( text, 1 ) : 0;
			charH = Font.heights[ 1 ];
			sliderW = ( halfWidth << 1 ) - 176;
			ReportScoreAction.drawSliderFill( tint, screenX, screenY - halfHeight, sliderW, ( styleFlags & 256 ) != 0, isToggled() );
			Canvas.drawString( screenX - ( textW >> 1 ), screenY - ( charH >> 1 ) + 0, text, 1 );
			break;
		case 3:
			int left = posX + x - halfWidth;
			int top = posY + y - halfHeight;
			// Drawing is clipped to the text box before the lines are drawn, and the scroll bar is
			// placed just right of the box.
			clipArea.clipTo( left, top, textLayout.getWidth(), textLayout.getHeight() );
			textLayout.draw( left, top );
			clipArea.apply();
			if ( scrollBar != null )
			{
				scrollBar.draw( left + textLayout.getWidth(), top );
			}
			break;
		case 11:
			screenX = x + posX;
			screenY = y + posY;
			String letter = "" + letters.charAt( letterIndex );
			int letterW = Font.stringWidth( letter, 0 );
			SpriteRenderer.drawScaled( 187, screenX, screenY - halfHeight, barOffset );
			// The lower arrow is the same sprite turned 180 degrees, scaled by the second spring.
			SpriteRenderer.drawTransformed( 187, screenX, halfHeight + screenY, false, 180, 255, altBarOffset );
			Canvas.drawString( screenX - ( letterW >> 1 ), screenY - ( Font.heights[ 0 ] >> 1 ), letter, 0 );
			break;
		case 9:
			screenX = x + posX;
			screenY = y + posY;
			textW = text != null ? Font.stringWidth( text, 2 ) : 0;
			ReportScoreAction.drawSlider( tint, screenX, screenY - ( SpriteRenderer.getHeight( 149 ) >> 1 ), ReportScoreAction.centerOffset( halfWidth << 1 ), ( styleFlags & 256 ) != 0, true );
			SpriteRenderer.draw( 184, screenX - halfWidth + 31, screenY );
			// stateIndex 3 tests bit value 8 of ViewOffsets.offsetX.
			boolean selected = ( 1 << stateIndex & ViewOffsets.offsetX ) != 0;
			if ( selected )
			{
				SpriteRenderer.draw( 185, screenX - halfWidth + 31, screenY );
			}
			Canvas.drawString( screenX - ( textW >> 1 ), screenY - ( SpriteRenderer.getHeight( 149 ) >> 1 ) + 12, text, 2 );
			break;
		case 5:
			if ( text != null )
			{
				int px = posX + x;
				int py2 = posY + y;
				Canvas.drawString( px - halfWidth, py2 - halfHeight, text, textStyle );
			}
			break;
		case 6:
			if ( text != null && leftText != null && rightText != null )
			{
				left = posX + x - halfWidth;
				top = posY + y - halfHeight;
				Canvas.drawString( left, top, leftText, 2 );
				Canvas.drawString( left + 90, top, text, 2 );
				// rightText is right-aligned in a 145-wide column at left + 705; a right text 45
				// wide lands at left + 805.
				Canvas.drawString( left + 90 + 615 + ( 145 - Font.stringWidth( rightText, 2 ) ), top, rightText, 2 );
			}
			break;
		case 7:
			left = posX + x - halfWidth;
			top = posY + y - halfHeight;
			// Maps fade from 0..65536 onto 0..255.
			int alpha2 = fade * 255 >> 16;
			// For example, spinAngle 16384 gives 16384 * 360 >> 16 = 90 degrees.
			SpriteRenderer.drawRotated( 181, left, top, ( spinAngle & 65535 ) * 360 >> 16, alpha2 );
		}
	}

	public final boolean isEnabled()
	{
		return ( styleFlags & 255 ) == 1;
	}

	public final void hideFrame()
	{
		styleFlags &= ~256;
	}

	public final void setTextStyle( int textStyle )
	{
		this.textStyle = textStyle;
		setTextAndSize( text );
	}

	public final void setStateIndex( int stateIndex )
	{
		this.stateIndex = stateIndex;
	}

	/**
	 * Reads and clears the click bit. A disabled control returns false, but its bit is still
	 * cleared.
	 */
	public final boolean consumeFlagBit()
	{
		int oldStyle = styleFlags;
		clearFlag( 512 );
		return ( oldStyle & 255 ) == 1 ? ( oldStyle & 512 ) != 0 : false;
	}

	public final int getType()
	{
		return type;
	}

	public final void setIconSprite( int iconSprite )
	{
		this.iconSprite = iconSprite;
		int iconH = SpriteRenderer.getHeight( this.iconSprite );
		// The + binds before the shift, so the sum is halved: an icon 40 wide adds 60 to the
		// padded text width before halving. The height is the larger of half the font height and
		// half the icon height.
		halfWidth = ( SpriteRenderer.getWidth( this.iconSprite ) * 384 >> 8 ) + ReportScoreAction.totalWidth( Font.stringWidth( text, 1 ) ) >> 1;
		halfHeight = Font.heights[ 0 ] >> 1;
		if ( halfHeight < iconH >> 1 )
		{
			halfHeight = iconH >> 1;
		}
	}

	public final int getX()
	{
		return posX;
	}

	public final void update( int delta )
	{
		if ( isEnabled() )
		{
			// At 180 per delta unit, a full fade from 0 to 65536 takes 365 units, with the last
			// step clamped.
			if ( fade < 65536 )
			{
				fade += delta * 180;
				if ( fade > 65536 )
				{
					fade = 65536;
				}
			}
		}
		else if ( fade > 0 )
		{
			fade -= delta * 180;
			if ( fade < 0 )
			{
				fade = 0;
			}
		}
		switch ( type )
		{
		case 3:
			if ( textLayout != null && scroller != null )
			{
				// The scroller's offset is pushed into both the layout and the bar, so they stay
				// in step.
				scroller.step( delta );
				int off = scroller.getOffset();
				textLayout.setScrollOffset( off );
				scrollBar.setPosition( off );
				scrollBar.tick( delta );
			}
			break;
		case 7:
			spinAngle += delta * 50;
			break;
		case 11:
			// damped spring pulling both bars back to full size
			barOffset += barSpeed;
			// Each update pulls speed toward rest by 80/256 of the distance, then damps it by
			// 240/256. After a press sets speed to 4096 at rest, the next update gives offset
			// 69632 and speed (4096 - 1280) * 240 >> 8 = 2640.
			barSpeed += ( 65536 - barOffset ) * 80 >> 8;
			barSpeed = barSpeed * 240 >> 8;
			altBarOffset += altBarSpeed;
			altBarSpeed += ( 65536 - altBarOffset ) * 80 >> 8;
			altBarSpeed = altBarSpeed * 240 >> 8;
		}
	}

	public final int getY()
	{
		return posY;
	}

	public final int getWidth()
	{
		return halfWidth << 1;
	}

	public final int getHeight()
	{
		return halfHeight << 1;
	}

	public final void setFullAlpha()
	{
		// 69632 is 1.0625 in 16.16 fixed point.
		alpha = 69632;
	}

	public final boolean isToggled()
	{
		return ( styleFlags & 1024 ) != 0;
	}
}
