/*
 * Implements one screen control whose kind is chosen by the type code given to the constructor:
 * sprite buttons, framed and centred text buttons, labels, table rows, a scrolling wrapped-text
 * box, a spinner, a letter picker and a text row with a marker sprite. The constructor and the
 * setters size the control as half extents around its centre point, which the touch handlers use
 * for hit tests and draw uses for placement. Touch input goes through handleMove for the first hit
 * test, handleScroll while dragging and handleRelease on lift, and each records its result in the
 * bit mask stateFlags. Callers then poll consumeFlag or isHighlighted. animate must run each frame
 * to drive the fade, scrolling, spin and letter bounce that draw reads.
 */
package app.ui;

import app.data.AngleTable;
import app.data.StringTable;
import app.render.Canvas;
import app.render.FontData;
import app.render.TextRenderer;
import app.scene.ChannelGroup;
import app.scene.ScrollPhysics;
import app.scene.SharedCounters;
import app.social.facebook2.NetworkSignInTask;

public final class Widget
{
    /**
     * Widget kind, one of the TYPE_ constants or 10; it selects the sizing branch in the
     * constructor and the branches in draw, animate and the touch handlers.
     */
    private int type;
    /**
     * The low byte is a state code, and only the value 1 lets the widget take input. Bit 256 means
     * pressed, 512 triggered, 1024 highlighted, 2048 is set together with 512 on release, and 4096
     * makes draw skip the widget.
     */
    private int stateFlags;
    private int posX;
    private int posY;
    private int width;
    /**
     * Bit 1, set by enableFlag, makes a press raise FLAG_TRIGGERED at once instead of on release.
     */
    private int inputFlags;
    /**
     * Half extents around posX/posY; hit tests compare distances from the centre against these, so
     * a control 100 wide stores 50.
     */
    private int halfWidth;
    private int halfHeight;
    private int imageId;
    private int soundId;
    private int clickSoundId;
    /**
     * Value passed to drawSpriteAlpha while pressed; the constructor's 81920 is 1.25 × 65536, and
     * setHighOpacity replaces it with 69632.
     */
    private int alpha;
    /**
     * Visibility ramp in 16.16 fixed point: 0 means draw returns at once and 65536 is full;
     * animate moves it toward whichever end matches isEnabled.
     */
    private int fade;
    private int overlayId;
    private int color;
    private String text;
    private String caption;
    private String suffix;
    /**
     * Only initLayout creates these, and scrollbar and scrollState are non-null only when the
     * wrapped text is taller than its box.
     */
    private WrappedText layout;
    private ClipArea buffer;
    private ScrollPhysics scrollbar;
    private Scrollbar scrollState;
    /**
     * Used as a font index by setLabel and by the TYPE_LABEL_CENTERED branch of draw.
     */
    private int textAlign;
    private int fontId;
    /**
     * Bit of SharedCounters.frameCounter that decides whether the TYPE_TEXT_CHECKBOX row draws
     * sprite 185.
     */
    private int bitIndex;
    private int lastY;
    /**
     * Mirrors the pressed bit; the TYPE_LAYOUT path of handleScroll checks this field rather than
     * stateFlags.
     */
    private boolean pressed;
    private int progress;
    private int iconId;
    /**
     * Spin angle where 65536 is a full turn; draw keeps only the low 16 bits, so the value can
     * keep growing and even wrap past the int range without the angle jumping.
     */
    private int rotation;
    /**
     * Spring state for the two arrows of TYPE_LETTER_SELECT in 16.16 fixed point: each scale rests
     * at 65536 and its velocity gets a 4096 kick on a tap.
     */
    private int scaleX;
    private int scaleVelX;
    private int scaleY;
    private int scaleVelY;
    private static String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Position in LETTERS shown by TYPE_LETTER_SELECT, kept in 0..25 by the wrap-around in
     * handleTouch.
     */
    private int letterIndex;

    // Widget type constants
    public static final int TYPE_SPRITE_RISE = 0;
    /**
     * Type 10 has no constant but still gets a 50 by 50 size in the constructor.
     */
    public static final int TYPE_BTN_LEFT = 1;
    public static final int TYPE_BTN_CENTER = 2;
    public static final int TYPE_LAYOUT = 3;
    public static final int TYPE_SPRITE_TOGGLE = 4;
    public static final int TYPE_LABEL_CENTERED = 5;
    public static final int TYPE_ROW_ITEM = 6;
    public static final int TYPE_SPINNER = 7;
    public static final int TYPE_SPRITE_STATIC_A = 8;
    public static final int TYPE_TEXT_CHECKBOX = 9;
    public static final int TYPE_LETTER_SELECT = 11;
    public static final int TYPE_BTN_CENTER_SCALED = 12;
    public static final int TYPE_BTN_FRAMED = 13;

    // State flag masks
    public static final int FLAG_PRESSED = 256;
    /**
     * Set on a completed click, or on press when inputFlags bit 1 is set, and cleared by
     * consumeFlag, which makes it a one-shot event.
     */
    public static final int FLAG_TRIGGERED = 512;
    public static final int FLAG_HIGHLIGHTED = 1024;


    /**
     * The first argument is kept as width and the second picks the type. The third is kept as
     * imageId, which sprite kinds read as an image and text kinds as a string id.
     */
    public Widget(int type, int param, int defaultTextId, int initState)
    {
        width = type;
        this.type = param;
        imageId = defaultTextId;
        fontId = 1;
        posX = 0;
        posY = 0;
        soundId = -1;
        clickSoundId = -1;
        // Only interactive kinds get sound 27 for presses; clearTouch can drop it later.
        if (param == TYPE_SPRITE_RISE || param == TYPE_BTN_CENTER_SCALED
            || param == TYPE_BTN_FRAMED || param == TYPE_BTN_LEFT
            || param == TYPE_BTN_CENTER || param == TYPE_SPRITE_TOGGLE
            || param == TYPE_TEXT_CHECKBOX || param == TYPE_LETTER_SELECT)
        {
            soundId = 27;
        }
        stateFlags = initState;
        alpha = 81920;
        // A widget created in state 1 starts fully faded in; otherwise fade stays 0 and draw skips
        // it until animate raises it.
        if (isEnabled())
            fade = 1 << 16;
        overlayId = -1;
        color = 0;
        int txtWidth;
        switch (param)
        {
            case TYPE_SPRITE_RISE:
            case TYPE_SPRITE_TOGGLE:
            case TYPE_SPRITE_STATIC_A:
                halfWidth = Canvas.getImageWidth(imageId) >> 1;
                halfHeight = Canvas.getImageHeight(imageId) >> 1;
                break;

            case TYPE_BTN_LEFT:
                txtWidth = 0;
                if (defaultTextId >= 0)
                {
                    text = StringTable.getString(defaultTextId);
                    txtWidth = FontData.measureWidth(text, fontId);
                }
                // Button width is the text width passed through NetworkSignInTask.widthOf, and the
                // height is that of image 149; a negative string id leaves the text null and
                // measures as 0.
                halfWidth = NetworkSignInTask.widthOf(txtWidth) >> 1;
                halfHeight = Canvas.getImageHeight(149) >> 1;
                break;

            case TYPE_BTN_CENTER:
            case TYPE_BTN_CENTER_SCALED:
                txtWidth = 0;
                if (defaultTextId >= 0)
                {
                    text = StringTable.getString(defaultTextId);
                    txtWidth = FontData.measureWidth(text, fontId);
                }
                // Centre buttons size through scaledWidth instead, the same rule setText applies
                // when the text changes later.
                halfWidth = NetworkSignInTask.scaledWidth(txtWidth) >> 1;
                halfHeight = Canvas.getImageHeight(149) >> 1;
                break;

            case TYPE_LAYOUT:
                halfWidth = 0;
                halfHeight = 0;
                break;

            case TYPE_LABEL_CENTERED:
                textAlign = 1;
                // Here imageId is a string id; setLabel sizes the label from that string using
                // textAlign as font.
                if (imageId >= 0)
                    setLabel(StringTable.getString(imageId));
                break;

            case TYPE_ROW_ITEM:
                // A row spans 678 pixels, matching the 677-pixel offset at which draw ends the
                // right-aligned suffix.
                halfWidth = 339;
                halfHeight = FontData.lineHeight[2] >> 1;
                break;

            case TYPE_SPINNER:
                halfWidth = Canvas.getImageWidth(181) >> 1;
                halfHeight = Canvas.getImageHeight(181) >> 1;
                break;

            case TYPE_TEXT_CHECKBOX:
                halfWidth = 199;
                // Half height is the image height times 304/512, e.g. an image 64 high gives 38.
                halfHeight = Canvas.getImageHeight(184) * 304 >> 9;
                if (defaultTextId >= 0)
                    text = StringTable.getString(defaultTextId);
                break;

            case 10:
                halfWidth = 25;
                halfHeight = 25;
                break;

            case TYPE_LETTER_SELECT:
                halfWidth = FontData.measureWidth("W", 0) >> 1;
                // The height covers one arrow sprite above and one below the letter plus half a
                // line of font 0, since draw places image 187 at halfHeight above and below the
                // centre.
                halfHeight = Canvas.getImageHeight(187);
                halfHeight += FontData.lineHeight[0] >> 1;
                scaleX = 65536;
                scaleVelX = 0;
                scaleY = 65536;
                scaleVelY = 0;
                break;

            case TYPE_BTN_FRAMED:
                fontId = 1;
                text = StringTable.getString(defaultTextId);
                // Sized from the text alone here; setIconId later widens it to make room for the
                // icon.
                halfWidth = NetworkSignInTask.widthOf(FontData.measureWidth(text, 1)) >> 1;
                halfHeight = FontData.lineHeight[0] >> 1;
                iconId = -1;
                break;
        }
    }

    /**
     * Hit-tests a point and sets or clears the pressed state, returning whether the widget is
     * pressed afterwards. With touchDown, button and toggle kinds double their half extents, so a
     * widget 100 wide stays pressed while the point is up to 100 from its centre instead of 50;
     * handleScroll relies on this so slight drags keep the press.
     */
    private boolean handleTouch(int px, int py, boolean touchDown)
    {
        if ((stateFlags & 255) != 1 || type == TYPE_SPRITE_STATIC_A)
            return false;
        int hw = halfWidth;
        int hh = halfHeight;
        if (touchDown && (type == TYPE_SPRITE_RISE || type == TYPE_BTN_FRAMED
            || type == TYPE_BTN_LEFT || type == TYPE_BTN_CENTER_SCALED
            || type == TYPE_BTN_CENTER || type == TYPE_SPRITE_TOGGLE))
        {
            hw <<= 1;
            hh <<= 1;
        }
        if (Math.abs(posX - px) <= hw && Math.abs(posY - py) <= hh)
        {
            lastY = py;
            // Starts a scroll drag at the touch y so later handleScroll calls move the text
            // relative to it.
            if (layout != null && scrollbar != null)
            {
                scrollbar.startDrag(py);
                scrollState.resetHideTimer();
            }
            pressed = true;
            // The sound and the letter change run only on the transition into the pressed state,
            // not on repeated calls while held.
            if ((stateFlags & 256) == 0)
            {
                if ((inputFlags & 1) == 0)
                    addFlags(256);
                else
                    addFlags(FLAG_PRESSED | FLAG_TRIGGERED);
                if (soundId != -1)
                    ChannelGroup.mapIndex(soundId);
                if (type == TYPE_LETTER_SELECT)
                {
                    // Taps above the centre step forward and bounce the top arrow, taps below step
                    // back and bounce the lower one, and a tap exactly on the centre line changes
                    // nothing. Index 25 steps on to 0 and 0 steps back to 25.
                    if (lastY < posY)
                    {
                        scaleVelX += 4096;
                        letterIndex++;
                        if (letterIndex >= LETTERS.length())
                            letterIndex = 0;
                    }
                    else if (lastY > posY)
                    {
                        scaleVelY += 4096;
                        letterIndex--;
                        if (letterIndex < 0)
                            letterIndex = LETTERS.length() - 1;
                    }
                }
            }
        }
        else
        {
            // A point outside the box drops the press without triggering, which is how dragging
            // off a button cancels it.
            pressed = false;
            clearFlags(256);
        }
        return (stateFlags & 256) != 0;
    }

    /**
     * Draws the image, then the overlay image if one is set and the widget is pressed, using the
     * alpha value while pressed and 65536 otherwise.
     */
    private void drawSprite(int ox, int oy)
    {
        int a = 65536;
        if ((stateFlags & 256) != 0)
            a = alpha;
        Canvas.drawSpriteAlpha(imageId, posX + ox, posY + oy, a);
        if (overlayId >= 0 && (stateFlags & 256) != 0)
            Canvas.drawSpriteAlpha(overlayId, posX + ox, posY + oy, a);
    }

    private void addFlags(int flag)
    {
        if ((stateFlags & flag) != flag)
            stateFlags |= flag;
    }

    private void clearFlags(int flag)
    {
        if ((stateFlags & flag) != 0)
            stateFlags &= ~flag;
    }

    /**
     * Clears 0xb00, that is bits 256, 512 and 2048, leaving the highlight and hide bits alone, and
     * resets any scroll physics.
     */
    public final void reset()
    {
        stateFlags &= ~0xb00;
        if (scrollbar != null)
        {
          scrollbar.reset();
          scrollState.resetHideTimer();
        }
    }

    public final void setProgress(int val)
    {
        progress = val;
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    /**
     * Replaces the text and resizes: centre kinds use scaledWidth, all others widthOf, and a null
     * text measures as 0.
     */
    public final void setText(String s)
    {
        text = s;
        int txtWidth = 0;
        if (text != null)
          txtWidth = FontData.measureWidth(text, fontId);
        if (type == TYPE_BTN_CENTER || type == TYPE_BTN_CENTER_SCALED)
        {
            halfWidth = NetworkSignInTask.scaledWidth(txtWidth) >> 1;
            halfHeight = Canvas.getImageHeight(149) >> 1;
        }
        else
        {
            halfWidth = NetworkSignInTask.widthOf(txtWidth) >> 1;
            halfHeight = Canvas.getImageHeight(149) >> 1;
        }
    }

    /**
     * Turns the widget into a wrapped-text box w by h. Text taller than the box gets scroll
     * physics whose range is the overflow, e.g. 500 of text in a 200 box scrolls 0..300. Shorter
     * text is centred by a negative scroll, e.g. 120 in 200 gives -40 and draws 40 lower.
     */
    public final void initLayout(String str, int fontIdx, int w, int h, int hPad, int alignment)
    {
        halfWidth = w >> 1;
        halfHeight = h >> 1;
        layout = new WrappedText(str, 1, w, h, 7, 2);
        buffer = new ClipArea();
        if (layout.getTextHeight() > layout.getHeight())
        {
          scrollbar = new ScrollPhysics(layout.getTextHeight() - layout.getHeight());
          scrollState = new Scrollbar(false);
          scrollState.setLengths(layout.getTextHeight(), layout.getHeight());
        }
        else
        {
          layout.setScroll(-(layout.getHeight() - layout.getTextHeight()) >> 1);
        }
    }

    public final void setHighlight(boolean flag)
    {
        if (flag)
            addFlags(1024);
        else
            clearFlags(1024);
    }

    public final int getProgress()
    {
        return progress;
    }

    public final void setWidth(int val)
    {
        width = val;
    }

    /**
     * Reads imageId as a string id for the layout text, so it suits widgets built with a string id
     * as third argument.
     */
    public final void initFromResource(int w, int h)
    {
        initLayout(StringTable.getString(imageId), 1, w, h, 7, 2);
    }

    /**
     * A null string is ignored and the old text and size stay; otherwise the size comes from
     * textAlign used as a font index.
     */
    public final void setLabel(String s)
    {
        if (s == null)
            return;
        text = s;
        halfWidth = FontData.measureWidth(text, textAlign) >> 1;
        halfHeight = FontData.lineHeight[textAlign] >> 1;
    }

    /**
     * Switches the widget to trigger on press (see handleTouch) rather than on release.
     */
    public final void enableFlag()
    {
        inputFlags = 1;
    }

    /**
     * Takes a full width and stores half; odd values lose one pixel, so 101 reads back from
     * getDisplayWidth as 100.
     */
    public final void setHalfWidth(int w)
    {
        halfWidth = w >> 1;
    }

    public final void setCaption(String s)
    {
        caption = s;
    }

    /**
     * Runs the normal-size hit test, which is what starts a press.
     */
    public final boolean handleMove(int px, int py)
    {
        return handleTouch(px, py, false);
    }

    /**
     * With both sound ids at -1, handleTouch and handleRelease no longer call
     * ChannelGroup.mapIndex.
     */
    public final void clearTouch()
    {
        soundId = -1;
        clickSoundId = -1;
    }

    public final void setHalfHeight(int h)
    {
        halfHeight = h >> 1;
    }

    public final void setTextOnly(String s)
    {
        text = s;
    }

    /**
     * Continues a drag. A pressed layout box passes the pointer y to its scroll physics; other
     * kinds that are pressed re-run the enlarged hit test, which keeps or cancels the press. It
     * returns false when the widget is not in state 1 or not pressed.
     */
    public final boolean handleScroll(int px, int py)
    {
        if ((stateFlags & 255) != 1 || type == TYPE_SPRITE_STATIC_A)
            return false;
        switch (type)
        {
            case TYPE_LAYOUT:
                if (pressed)
                {
                    if (scrollbar != null)
                    {
                        scrollbar.drag(py);
                        scrollState.resetHideTimer();
                    }
                    return true;
                }
                break;
            default:
                if ((stateFlags & 256) != 0)
                    return handleTouch(px, py, true);
                break;
        }
        return false;
    }

    public final int getWidth()
    {
        return width;
    }

    /**
     * ORs flags onto bits 256..32768 of the old value, dropping the old low byte and anything
     * above, then reset runs and clears the pressed, triggered and 2048 bits.
     */
    public final void setStateFlags(int flags)
    {
        stateFlags = stateFlags & 65280 | flags;
        if ((stateFlags & 0) == 0)
            reset();
    }

    public final void setSuffix(String s)
    {
        suffix = s;
    }

    /**
     * Completes a press: clears the pressed state, lets the scroll physics compute its release
     * velocity, and counts a click only if the release point lies within the doubled half extents.
     * A click adds 2560 (512 plus 2048) unless the widget already triggered on press, flips the
     * highlight bit for centre buttons so they act as toggles, and returns true.
     */
    public final boolean handleRelease(int px, int py)
    {
        if ((stateFlags & 255) != 1 || type == TYPE_SPRITE_STATIC_A)
            return false;
        if ((stateFlags & 256) != 0)
        {
            clearFlags(256);
            pressed = false;
            if (scrollbar != null)
                scrollbar.computeVelocity();
            int hw = halfWidth << 1;
            int hh = halfHeight << 1;
            if (Math.abs(posX - px) <= hw && Math.abs(posY - py) <= hh)
            {
                if ((inputFlags & 1) == 0)
                    addFlags(2560);
                if (type == TYPE_BTN_CENTER_SCALED || type == TYPE_BTN_CENTER)
                    stateFlags ^= 1024;
                if (clickSoundId != -1)
                    ChannelGroup.mapIndex(clickSoundId);
                return true;
            }
        }
        return false;
    }

    public final void setColor(int c)
    {
        color = c;
    }

    /**
     * Draws around the widget centre shifted by ox, oy; nothing is drawn while bit 4096 is set or
     * fade is 0.
     */
    public final void draw(int ox, int oy)
    {
        if ((stateFlags & 4096) != 0)
            return;
        if (fade <= 0)
            return;
        switch (type)
        {
            case TYPE_SPRITE_RISE:
                if (fade > 0)
                {
                    // The sprite travels between an off-screen edge and its position: widgets
                    // below y 240 use targetY 480 + halfHeight, the others -halfHeight.
                    int targetY = -halfHeight;
                    if (posY > 240)
                        targetY = 480 + halfHeight;
                    // t runs from 90 at fade 0 down to 0 at full fade, and the table value at t,
                    // over 65536, sets how far drawY lies from targetY toward the widget's
                    // position.
                    int t = 90 - (90 * fade >> 16);
                    int sinVal = AngleTable.getSin(t);
                    int drawY = targetY + (sinVal * (oy + posY - targetY) >> 16);
                    if ((stateFlags & 256) == 0)
                        Canvas.drawSprite(imageId, posX + ox, drawY);
                    else
                        Canvas.drawSpriteAlpha(imageId, posX + ox, drawY, alpha);
                }
                break;

            case TYPE_BTN_LEFT:
                int sx = ox + posX;
                int sy = oy + posY;
                int txtW = 0;
                if (text != null)
                {
                    txtW = FontData.measureWidth(text, 1);
                }
                int txtH = FontData.lineHeight[1];
                // The framed background is drawn from the top edge with a width derived from the
                // full width by leftOffset, and the text is centred on the widget.
                int bgW = NetworkSignInTask.leftOffset(halfWidth << 1);
                boolean isPressed = (stateFlags & 256) != 0;
                NetworkSignInTask.drawFramed(color, sx,
                    sy - halfHeight, bgW, isPressed, true);
                TextRenderer.drawText(sx - (txtW >> 1),
                    sy - (txtH >> 1) + 0, text, 1);
                break;

            case TYPE_BTN_CENTER:
                int btnX = ox + posX;
                int btnY = oy + posY;
                int btnTxtW = 0;
                if (text != null)
                {
                    btnTxtW = FontData.measureWidth(text, 1);
                }
                int btnTxtH = FontData.lineHeight[1];
                // The panel is the full width less 140 pixels, e.g. halfWidth 120 gives 100.
                int btnBgW = (halfWidth << 1) - 140;
                boolean btnPressed = (stateFlags & 256) != 0;
                boolean radioHl = isHighlighted();
                NetworkSignInTask.drawPanel(color, btnX,
                    btnY - halfHeight, btnBgW, btnPressed, radioHl);
                TextRenderer.drawText(btnX - (btnTxtW >> 1),
                    btnY - (btnTxtH >> 1) + 0, text, 1);
                break;

            case TYPE_SPRITE_STATIC_A:
                drawSprite(ox, oy);
                break;

            case TYPE_SPRITE_TOGGLE:
                drawSprite(ox, oy);
                break;

            case TYPE_TEXT_CHECKBOX:
                int cbX = ox + posX;
                int cbY = oy + posY;
                int cbTxtW = 0;
                if (text != null)
                {
                    cbTxtW = FontData.measureWidth(text, 2);
                }
                int cbBgH = Canvas.getImageHeight(149) >> 1;
                NetworkSignInTask.drawFramed(color, cbX,
                    cbY - cbBgH, NetworkSignInTask.leftOffset(halfWidth << 1),
                    (stateFlags & 256) != 0, true);
                Canvas.drawSprite(184,
                    cbX - halfWidth + 25, cbY);
                // The marker sprite appears only while bit bitIndex of the shared frame counter is
                // set, so its visibility follows that counter.
                boolean visible = ((1 << bitIndex & SharedCounters.frameCounter) != 0);
                if (visible)
                    Canvas.drawSprite(185,
                        cbX - halfWidth + 25, cbY);
                TextRenderer.drawText(cbX - (cbTxtW >> 1),
                    cbY - (Canvas.getImageHeight(149) >> 1) + 9, text, 2);
                break;

            case TYPE_LABEL_CENTERED:
                if (text != null)
                {
                  TextRenderer.drawText(posX + ox - halfWidth,
                      posY + oy - halfHeight, text, textAlign);
                }
                break;

            case TYPE_BTN_FRAMED:
                int fx = ox + posX;
                int fy = oy + posY;
                int frTxtW = 0;
                if (text != null)
                {
                    frTxtW = FontData.measureWidth(text, fontId);
                }
                int frTxtH = FontData.lineHeight[fontId];
                int frBgW = NetworkSignInTask.leftOffset(halfWidth << 1);
                int frBgH = Canvas.getImageHeight(149) >> 1;
                NetworkSignInTask.drawFramed(0, fx - halfWidth,
                    fy - frBgH, frBgW, (stateFlags & 256) != 0, false);
                int iconW = Canvas.getImageWidth(iconId);
                // Text is centred in the width left over by the icon, which sits at the right
                // edge. With halfWidth 100, an icon 40 wide and text 60 wide, txtOff is 160 and
                // the text starts at fx - 50.
                int txtOff = (halfWidth << 1) - iconW;
                if ((stateFlags & 256) == 0)
                {
                    Canvas.drawSprite(iconId,
                        halfWidth + fx - (iconW >> 1), fy);
                }
                else
                {
                    Canvas.drawSpriteAlpha(iconId,
                        halfWidth + fx - (iconW >> 1), fy, alpha);
                }
                TextRenderer.drawText(fx - halfWidth + (txtOff - frTxtW >> 1),
                    fy - (frTxtH >> 1) + 0, text, fontId);
                break;

            case TYPE_BTN_CENTER_SCALED:
                int csx = ox + posX;
                int csy = oy + posY;
                int csTxtW = 0;
                if (text != null)
                {
                    csTxtW = FontData.measureWidth(text, 1);
                }
                int csTxtH = FontData.lineHeight[1];
                int csBgH = Canvas.getImageHeight(170) >> 1;
                int csW = (halfWidth << 1) - 140;
                boolean csHl = isHighlighted();
                NetworkSignInTask.drawCenteredBar(csx,
                    csy - csBgH, csW, csHl);
                TextRenderer.drawText(csx - (csTxtW >> 1),
                    csy - (csTxtH >> 1) + 0, text, 1);
                break;

            case TYPE_ROW_ITEM:
                // A row draws only when text, caption and suffix are all set: caption at the left,
                // text 71 pixels in, and the suffix right-aligned to end 677 pixels in.
                if (text != null && caption != null && suffix != null)
                {
                    int rx = ox + posX - halfWidth;
                    int ry = oy + posY - halfHeight;
                    TextRenderer.drawText(rx, ry, caption, 2);
                    TextRenderer.drawText(rx + 71, ry, text, 2);
                    TextRenderer.drawText(rx + 71 + 491
                        + (115 - FontData.measureWidth(suffix, 2)),
                        ry, suffix, 2);
                }
                break;

            case TYPE_LAYOUT:
                int lx = posX + ox - halfWidth;
                int ly = posY + oy - halfHeight;
                // The clip is set before the lines are drawn and restored after, so overflow lines
                // do not spill out; the scrollbar is drawn after the restore, just right of the
                // box.
                buffer.clipTo(lx, ly, layout.getWidth(), layout.getHeight());
                layout.drawLines(lx, ly);
                buffer.restore();
                if (scrollState != null)
                  scrollState.draw(lx + layout.getWidth(), ly);
                break;

            case TYPE_LETTER_SELECT:
                int lsx = ox + posX;
                int lsy = oy + posY;
                String letter = "" + LETTERS.charAt(letterIndex);
                int letterW = FontData.measureWidth(letter, 0);
                int letterH = FontData.lineHeight[0];
                // The upper arrow uses scaleX and the lower one, flipped at 180, uses scaleY, so
                // each bounces on its own after a tap.
                Canvas.drawSpriteAlpha(187,
                    lsx, lsy - halfHeight, scaleX);
                Canvas.drawSpriteEx(187,
                    lsx, halfHeight + lsy, false, 180, 255, scaleY);
                TextRenderer.drawText(lsx - (letterW >> 1),
                    lsy - (letterH >> 1), letter, 0);
                break;

            case TYPE_SPINNER:
                int ssx = posX + ox - halfWidth;
                int ssy = posY + oy - halfHeight;
                // fade maps to 0..255 (65536 gives 255) and rotation to degrees, e.g. 16384 gives
                // 90.
                int spAlpha = fade * 255 >> 16;
                int spAng = (rotation & 65535) * 360 >> 16;
                Canvas.drawRotatedSprite(181,
                    ssx, ssy, spAng, spAlpha);
                break;
        }
    }

    public final boolean isEnabled()
    {
        return (stateFlags & 255) == 1;
    }

    /**
     * Clears only the bit; the pressed field and any scroll drag stay as they are.
     */
    public final void clearPressed()
    {
        stateFlags &= ~256;
    }

    public final void setFontIndex(int idx)
    {
        textAlign = idx;
        setLabel(text);
    }

    public final void setBitIndex(int idx)
    {
        bitIndex = idx;
    }

    /**
     * Reads and clears FLAG_TRIGGERED in one step, so each click is reported once; a widget no
     * longer in state 1 loses the flag without reporting it.
     */
    public final boolean consumeFlag()
    {
        int s = stateFlags;
        clearFlags(FLAG_TRIGGERED);
        return (s & 255) != 1 ? false : (s & FLAG_TRIGGERED) != 0;
    }

    public final int getType()
    {
        return type;
    }

    /**
     * Sizes the framed button to hold the icon at 1.5 times its width plus the framed text width,
     * e.g. an icon 40 wide adds 60 before halving, and makes the height at least the icon's.
     */
    public final void setIconId(int id)
    {
        iconId = id;
        int iconH = Canvas.getImageHeight(iconId);
        halfWidth = (Canvas.getImageWidth(iconId) * 384 >> 8)
            + NetworkSignInTask.widthOf(FontData.measureWidth(text, 1)) >> 1;
        halfHeight = FontData.lineHeight[0] >> 1;
        if (halfHeight < (iconH >> 1))
            halfHeight = iconH >> 1;
    }

    public final int getX()
    {
        return posX;
    }

    /**
     * Fade moves 180 per unit of dt toward 65536 when enabled or 0 when not, so a full ramp takes
     * about 365 units of dt.
     */
    public final void animate(int dt)
    {
        if (isEnabled())
        {
            if (fade < 65536)
            {
                fade += dt * 180;
                if (fade > 65536)
                    fade = 65536;
            }
        }
        else if (fade > 0)
        {
            fade -= dt * 180;
            if (fade < 0)
                fade = 0;
        }
        switch (type)
        {
            case TYPE_LAYOUT:
                // The scroll position flows from the physics into both the text offset and the
                // scrollbar thumb, so the two stay in step.
                if (layout != null && scrollbar != null)
                {
                    scrollbar.step(dt);
                    int pos = scrollbar.getPosition();
                    layout.setScroll(pos);
                    scrollState.updateThumb(pos);
                    scrollState.fade(dt);
                }
                break;

            case TYPE_SPINNER:
                // Each unit of dt adds 50 of the 65536 that make a full turn.
                rotation += dt * 50;
                break;

            case TYPE_LETTER_SELECT:
                // Damped spring toward 65536: the velocity gains 80/256 of the gap and keeps
                // 240/256 of itself each step. After a 4096 kick from rest, scaleX becomes 69632
                // and the velocity 2816, then 2640.
                scaleX += scaleVelX;
                scaleVelX += (65536 - scaleX) * 80 >> 8;
                scaleVelX = scaleVelX * 240 >> 8;
                scaleY += scaleVelY;
                scaleVelY += (65536 - scaleY) * 80 >> 8;
                scaleVelY = scaleVelY * 240 >> 8;
                break;
        }
    }

    public final int getY()
    {
        return posY;
    }

    /**
     * Both sizes are the halves doubled, so odd sizes given to the setters come back one smaller.
     */
    public final int getDisplayWidth()
    {
        return halfWidth << 1;
    }

    public final int getDisplayHeight()
    {
        return halfHeight << 1;
    }

    public final void setHighOpacity()
    {
        alpha = 69632;
    }

    public final boolean isHighlighted()
    {
        return (stateFlags & 1024) != 0;
    }
}
