/*
 * A touch-driven UI widget that sizes itself per type, draws itself centred on its position, and
 * animates through a 16.16 fixed-point fade and per-type motion. State packs a mode in the low
 * byte (exactly 1 means enabled) and press, click, flip, activate and hide flags in the high byte.
 * Input arrives as handleHover on touch-down, handleDrag while moving and handleRelease on lift;
 * callers then poll consumeClick. update(dt) advances the fade, scroll physics, progress rotation
 * and spinner springs each frame, and draw(offX, offY) renders the result. Scroll areas need
 * initSize or initTrack before they are drawn.
 */
package app.scroll;

import app.facebook.HudDrawer;
import app.locale2.StringTable;
import app.locale2.TrigTables;
import app.render.FixedMath;
import app.render.Palette;
import app.render.Screen;
import app.ui.scroll.Counters;
import app.ui.scroll.KeyBindings;
import app.ui.scroll.ScrollPhysics;

public final class Widget {

    // the low byte of state is a mode; 1 means enabled
    private static final int STATE_ENABLED    = 0x0001;
    /**
     * The flag masks below cover only the high byte, so setState can swap the mode byte without
     * disturbing them.
     */
    private static final int STATE_PRESSED    = 0x0100;
    private static final int STATE_CLICKED    = 0x0200;
    private static final int STATE_FLIPPED    = 0x0400;
    private static final int STATE_ACTIVATED  = 0x0800;
    private static final int STATE_HIDDEN     = 0x1000;

    /**
     * Type codes pick the sizing in the constructor, the rendering branch in draw, and which types
     * get a press sound and an enlarged drag hit area.
     */
    public static final int TYPE_TEXT         = 5;
    public static final int TYPE_SMALL_BTN    = 0;
    public static final int TYPE_LARGE_BTN    = 4;
    public static final int TYPE_SCROLL_AREA  = 3;
    public static final int TYPE_TOGGLE       = 1;
    public static final int TYPE_PANEL_HDR    = 2;
    public static final int TYPE_PANEL_BTN    = 12;
    public static final int TYPE_ICON         = 8;
    public static final int TYPE_PANEL_TOGGLE = 13;
    public static final int TYPE_CHECKBOX     = 9;
    public static final int TYPE_COMPASS      = 10;
    public static final int TYPE_SPINNER      = 11;
    public static final int TYPE_PROGRESS     = 7;
    private static final int TYPE_THREE_COL = 6;

    /**
     * Spinner alphabet; letterIndex wraps through its 26 characters in both directions.
     */
    private static String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private int type;
    private int layer;
    /**
     * Low byte is the mode, high byte is the STATE_ flag set; isEnabled and the input handlers
     * require the mode to equal exactly 1.
     */
    private int state;
    private int spriteId;
    /**
     * posX/posY are the widget centre, and every hit test and draw measures from them.
     */
    private int posX;
    private int posY;
    /**
     * Half extents, so getWidth and getHeight double them; the hit tests compare distances from
     * the centre against these.
     */
    private int halfW;
    private int halfH;
    /**
     * Draw scale used while pressed, where 65536 is the unpressed scale drawAt uses: 81920 gives
     * 1.25 and setScale's 69632 gives 1.0625.
     */
    private int scale;
    /**
     * Visibility ramp from 0 to 65536; draw skips the widget at 0, and the small button slide and
     * progress alpha scale with it.
     */
    private int fade;
    private int alpha;
    private int textColor;
    private int fontId;
    private int pressSound;
    private int releaseSound;
    private String text;
    private String leftText;
    private String rightText;
    /**
     * Set when a touch lands inside the widget; a scroll area only follows drags while it is set.
     */
    private boolean hovered;
    private int targetY;
    /**
     * When bit 0 is set, a press marks the widget clicked at once instead of on release.
     */
    private int dirty;
    private int delay;
    /**
     * Bit index tested against Counters.primary to decide whether a checkbox shows its tick
     * sprite.
     */
    private int frame;
    private TextBlock track;
    private ClipRegion clipper;
    private ScrollPhysics scroller;
    private ScrollBar scrollHelper;
    private int spriteOnId;
    private int iconId;
    private int letterIndex;
    /**
     * Progress rotation accumulator; only its low 16 bits are used when drawing.
     */
    private int angle;
    /**
     * Spinner arrow scales (65536 = rest) and their velocities, driven by the spring in update.
     */
    private int angleX;
    private int angleVelX;
    private int angleY;
    private int angleVelY;

    public Widget(int layer, int type, int spriteId, int state) {
        this.layer    = layer;
        this.type     = type;
        this.spriteId = spriteId;
        this.fontId   = 1;
        posX = posY   = 0;
        // -1 means no sound; the handlers skip the KeyBindings call for that value.
        releaseSound  = pressSound = -1;

        switch (this.type) {
            default: break;
            case TYPE_SMALL_BTN:  case TYPE_LARGE_BTN:    case TYPE_TOGGLE:
            case TYPE_PANEL_HDR:  case TYPE_PANEL_BTN:    case TYPE_PANEL_TOGGLE:
            case TYPE_CHECKBOX:   case TYPE_SPINNER:
                // Every button-like type shares press sound 27; text, icon, compass, progress and
                // scroll types stay silent.
                pressSound = 27;
                break;
        }

        this.state = state;
        // 81920 / 65536 = 1.25 times normal size while pressed.
        this.scale = 81920;

        // Widgets created disabled start at fade 0, so they stay undrawn until enabled and faded
        // in by update.
        if (isEnabled())
            this.fade = 65536;
        spriteOnId = -1;
        alpha      = 0;

        switch (type) {
            case TYPE_SCROLL_AREA:
                // Scroll areas get their real size later from initTrack.
                halfW = halfH = 0;
                break;

            case TYPE_SMALL_BTN:  case TYPE_LARGE_BTN:  case TYPE_ICON:
                // Sprite-based types take half the sprite size because they are drawn centred on
                // posX/posY.
                halfW = (FixedMath.spriteWidth(this.spriteId)) >> 1;
                halfH = (FixedMath.spriteHeight(this.spriteId)) >> 1;
                break;

            case TYPE_THREE_COL:
                halfW = 212;
                halfH = Palette.lineHeights[2] >> 1;
                break;

            case TYPE_TEXT:
                this.textColor = 1;
                // A negative spriteId leaves text-only widgets without a caption and with zero
                // size.
                if (this.spriteId >= 0)
                    setCaption(StringTable.getString(this.spriteId));
                break;

            case TYPE_TOGGLE: {
                int labelWidth;
                if (spriteId >= 0) {
                    text = StringTable.getString(spriteId);
                    labelWidth = Palette.textWidth(text, fontId);
                } else
                    labelWidth = 0;
                // Width comes from the label width padded by HudDrawer.buttonWidth; height always
                // comes from the shared button sprite 149.
                halfW = HudDrawer.buttonWidth(labelWidth) >> 1;
                halfH = (FixedMath.spriteHeight(149)) >> 1;
            }   break;

            case TYPE_PANEL_HDR: case TYPE_PANEL_BTN: {
                int labelWidth;
                if (spriteId >= 0) {
                    text = StringTable.getString(spriteId);
                    labelWidth = Palette.textWidth(text, fontId);
                } else
                    labelWidth = 0;
                halfW = HudDrawer.panelWidth(labelWidth) >> 1;
                halfH = (FixedMath.spriteHeight(149)) >> 1;
            }   break;

            case TYPE_SPINNER:
                halfW = Palette.textWidth("W", 0) >> 1;
                // Height spans the arrow sprite above and below plus half a text line, matching
                // the two arrows drawn at renderY ± halfH.
                halfH = FixedMath.spriteHeight(187) + (Palette.lineHeights[0] >> 1);
                // Both arrows start at rest scale with no velocity, so the spring in update leaves
                // them still until a press kicks them.
                angleX = 65536;
                angleVelX = 0;
                angleY = 65536;
                angleVelY = 0;
                break;

            case TYPE_PROGRESS:
                halfW = (FixedMath.spriteWidth(181)) >> 1;
                halfH = (FixedMath.spriteHeight(181)) >> 1;
                break;

            case TYPE_CHECKBOX:
                halfW = 125;
                // 304 / 512 gives about 0.59 of the tick box sprite height; for example a 40 px
                // sprite yields halfH 23.
                halfH = ((FixedMath.spriteHeight(184)) * 304) >> 9;
                if (spriteId >= 0)
                    text = StringTable.getString(spriteId);
                break;

            case TYPE_COMPASS:
                halfW = halfH = 16;
                break;

            case TYPE_PANEL_TOGGLE:
                fontId = 1;
                // Unlike the other labelled types this reads the string without a spriteId check,
                // and the icon stays unset (-1) until setIcon.
                text = StringTable.getString(spriteId);
                halfW = HudDrawer.buttonWidth(Palette.textWidth(text, 1)) >> 1;
                halfH = Palette.lineHeights[0] >> 1;
                iconId = -1;
                break;
        }
    }

    public final void draw(int offX, int offY) {
        // Hidden widgets and widgets whose fade has reached zero draw nothing at all.
        if ((state & STATE_HIDDEN) != 0 || fade <= 0)
            return;

        switch (type) {
            case TYPE_SMALL_BTN:
                if (fade > 0) {
                    // The small button slides in from below the screen when its centre is in the
                    // lower half (posY > 160), otherwise from above; startY puts it just past the
                    // edge.
                    int startY = posY > 160 ? halfH + 320 : -halfH;
                    // Fade maps onto 0..90 degrees; at full fade the sine argument is 0, at low
                    // fade it nears 90, so the interpolated Y moves between startY and the resting
                    // position as fade rises.
                    int morphProgress = (fade * 90) >> 16;
                    int interpolatedY = startY + (((TrigTables.sin(90 - morphProgress)) * ((posY + offY) - startY)) >> 16);
                    if ((state & STATE_PRESSED) != 0)
                        FixedMath.drawScaled(spriteId, posX + offX, interpolatedY, scale);
                    else
                        FixedMath.draw(spriteId, posX + offX, interpolatedY);
                }
                break;

            case TYPE_THREE_COL:
                if (text != null && leftText != null && rightText != null) {
                    int renderX = offX + posX - halfW;
                    int renderY = offY + posY - halfH;
                    Screen.drawText(renderX, renderY, leftText, 2);
                    // Left text sits at the left edge, the main text 45 px in, and the right text
                    // is right-aligned in a 72 px column ending at renderX + 307 + 72.
                    renderX += 45;
                    Screen.drawText(renderX, renderY, text, 2);
                    Screen.drawText((renderX + 307) + (72 - (Palette.textWidth(rightText, 2))), renderY, rightText, 2);
                }
                break;

            case TYPE_LARGE_BTN:
                drawAt(offX, offY);
                break;

            case TYPE_TOGGLE: {
                int renderX = offX + posX;
                int renderY = offY + posY;
                int fontWidth = text != null ? Palette.textWidth(text, 1) : 0;
                int fontHeight = Palette.lineHeights[1];

                HudDrawer.drawButton(alpha, renderX, renderY - halfH, HudDrawer.innerWidth(halfW << 1),
                        (state & STATE_PRESSED) != 0, true);

                // The label is centred horizontally and vertically on the widget centre using font
                // 1 metrics.
                Screen.drawText(
                        renderX - (fontWidth >> 1),
                        (renderY - (fontHeight >> 1)) + 0,
                        text,
                        1);
            }   break;

            case TYPE_TEXT:
                if (text != null) {
                    int renderX = offX + posX;
                    int renderY = offY + posY;
                    Screen.drawText(renderX - halfW, renderY - halfH, text, textColor);
                }
                break;

            case TYPE_PANEL_HDR: {
                int renderX = offX + posX;
                int renderY = offY + posY;
                int fontWidth = text != null ? Palette.textWidth(text, 1) : 0;
                int fontHeight = Palette.lineHeights[1];

                // The panel graphic's width is the full width minus 88, and the flipped flag
                // selects its alternate look.
                HudDrawer.drawPanel(alpha, renderX, renderY - halfH, (halfW << 1) - 88,
                        (state & STATE_PRESSED) != 0, (state & STATE_FLIPPED) != 0);

                Screen.drawText(
                        renderX - (fontWidth >> 1),
                        (renderY - (fontHeight >> 1)) + 0,
                        text,
                        1);
            }   break;

            case TYPE_PANEL_BTN: {
                int renderX = offX + posX;
                int renderY = offY + posY;
                int fontWidth = text != null ? Palette.textWidth(text, 1) : 0;
                int fontHeight = Palette.lineHeights[1];

                // This draw is centred on sprite 170's height rather than on halfH.
                HudDrawer.drawPanelButton(renderX, renderY - (FixedMath.spriteHeight(170) >> 1),
                        (halfW << 1) - 88,
                        (state & STATE_FLIPPED) != 0);

                Screen.drawText(
                        renderX - (fontWidth >> 1),
                        (renderY - (fontHeight >> 1)) + 0,
                        text,
                        1);
            }   break;

            case TYPE_SPINNER: {
                int renderX = offX + posX;
                int renderY = offY + posY;

                // Spinner shows one letter, drawn between an upper arrow scaled by angleX and a
                // lower arrow transformed by angleY.
                String letter = "" + LETTERS.charAt(letterIndex);
                int letterWidth = Palette.textWidth(letter, 0);

                FixedMath.drawScaled(187, renderX, renderY - halfH, angleX);
                FixedMath.drawTransformed(187, renderX, halfH + renderY, false, 180, 255, angleY);

                Screen.drawText(
                        renderX - (letterWidth >> 1),
                        renderY - (Palette.lineHeights[0] >> 1),
                        letter,
                        0);
            }   break;

            case TYPE_PROGRESS: {
                int renderX = (offX + posX) - halfW;
                int renderY = (offY + posY) - halfH;
                // Local alpha shadows the field: full fade 65536 gives 255, half fade gives 127.
                int alpha = (fade * 255) >> 16;

                // The low 16 bits of angle map to 0..359 degrees; for example angle 16384 gives
                // 90.
                FixedMath.drawRotated(181, renderX, renderY, ((angle & 0xFFFF) * 360) >> 16, alpha);
            }   break;

            case TYPE_ICON:
                drawAt(offX, offY);
                break;

            case TYPE_CHECKBOX: {
                int renderX = offX + posX;
                int renderY = offY + posY;
                int fontWidth = text != null ? Palette.textWidth(text, 2) : 0;

                HudDrawer.drawButton(alpha, renderX, renderY - (FixedMath.spriteHeight(149) >> 1),
                        HudDrawer.innerWidth(halfW << 1), (state & STATE_PRESSED) != 0, true);

                FixedMath.draw(184, renderX - halfW + 16, renderY);
                // The checkbox shows its tick sprite only while bit `frame` of Counters.primary is
                // set; shift binds tighter than &, so this is (1 << frame) & primary.
                if ((1 << frame & Counters.primary) != 0)
                    FixedMath.draw(185, renderX - halfW + 16, renderY);

                Screen.drawText(
                        renderX - (fontWidth >> 1),
                        (renderY - (FixedMath.spriteHeight(149) >> 1)) + 6,
                        text,
                        2);
            }   break;

            case TYPE_PANEL_TOGGLE: {
                int renderX = offX + posX;
                int renderY = offY + posY;
                String text = this.text;
                int fontId = this.fontId;
                int fontWidth = text != null ? Palette.textWidth(text, fontId) : 0;
                int fontHeight = Palette.lineHeights[fontId];
                HudDrawer.drawButton(0, renderX - halfW, renderY - (FixedMath.spriteHeight(149) >> 1),
                        HudDrawer.innerWidth(halfW << 1), (state & STATE_PRESSED) != 0, false);
                // The icon sits against the right edge, so the label is centred in the remaining
                // width (halfW*2 - icon width) starting from the left edge.
                int spriteW = FixedMath.spriteWidth(iconId);
                int variableWidth = (halfW << 1) - spriteW;

                if ((state & STATE_PRESSED) == 0)
                    FixedMath.draw(iconId, (halfW + renderX) - (spriteW >> 1), renderY);
                else
                    FixedMath.drawScaled(iconId, (halfW + renderX) - (spriteW >> 1), renderY, scale);

                Screen.drawText((renderX - halfW) + ((variableWidth - fontWidth) >> 1),
                        (renderY - (fontHeight >> 1)) + 0,
                        text,
                        fontId);

            }   break;

            case TYPE_SCROLL_AREA: {
                int renderX = (offX + posX) - halfW;
                int renderY = (offY + posY) - halfH;
                // Text is clipped to the track rectangle and the clip is restored before the
                // scroll bar is drawn just to its right; track and clipper exist only after
                // initTrack.
                clipper.setClip(renderX, renderY, track.getWidth(), track.getHeight());
                track.draw(renderX, renderY);
                clipper.restoreClip();
                if (scrollHelper != null)
                    scrollHelper.draw(renderX + track.getWidth(), renderY);
            }   break;
        }
    }

    public final void reset() {
        // Drops the transient input flags but keeps hidden and flipped.
        state &= ~(STATE_ACTIVATED | STATE_CLICKED | STATE_PRESSED);
        // scrollHelper is created together with scroller in initTrack, so checking one covers
        // both.
        if (scroller != null) {
            scroller.reset();
            scrollHelper.resetHideCountdown();
        }
    }

    public final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public final int getWidth() { return halfW << 1; }
    public final int getHeight() { return halfH << 1; }
    public final int getPosX() { return posX; }
    public final int getPosY() { return posY; }
    public final int getType() { return type; }
    public final int getLayer() { return layer; }

    public final void setState(int state) {
        // Keeps the flag byte and ORs in the new value, then calls reset to clear pressed, clicked
        // and activated.
        this.state = (this.state & 0xFF00) | state;
        if ((this.state & 0) == 0)
            reset();
    }

    public final boolean consumeClick() {
        // Snapshot first so the click is reported even though the flag is cleared next; each click
        // is therefore returned only once, and only while the mode is enabled.
        int state = this.state;
        clearFlag(STATE_CLICKED);
        return (state & 0xFF) == STATE_ENABLED ? (state & STATE_CLICKED) != 0 : false;
    }

    public final void setLabel(String text) {
        this.text = text;

        int width = 0;
        if (this.text != null)
            width = Palette.textWidth(this.text, fontId);
        // Re-measures for the new label the same way the constructor does: panel types pad with
        // panelWidth, others with buttonWidth.
        if(type == TYPE_PANEL_HDR || type == TYPE_PANEL_BTN) {
            halfW = HudDrawer.panelWidth(width) >> 1;
            this.halfH = (FixedMath.spriteHeight(149)) >> 1;
        } else {
            halfW = HudDrawer.buttonWidth(width) >> 1;
            this.halfH = (FixedMath.spriteHeight(149)) >> 1;
        }
    }

    public final void setIcon(int iconId) {
        this.iconId = iconId;
        int iconWidth = FixedMath.spriteWidth(iconId);
        int iconHeight = FixedMath.spriteHeight(iconId);

        // Icon width counts 1.5 times (384 / 256): a 40 px icon adds 60 px to the padded text
        // width; height is at least half the icon height.
        int textWidth = Palette.textWidth(text, 1);
        int width = (iconWidth * 384) >> 8;
        halfW = (HudDrawer.buttonWidth(textWidth) + width) >> 1;
        this.halfH = (Palette.lineHeights[0]) >> 1;
        if (this.halfH < (iconHeight >> 1))
            this.halfH = iconHeight >> 1;
    }

    public final void setScale() { this.scale = 69632; }

    public final void setDelay(int delay) { this.delay = delay; }
    public final int getDelay() { return delay; }

    public final boolean isEnabled() { return (state & 0xFF) == STATE_ENABLED; }

    public final void clearPressed() {
        state &= ~STATE_PRESSED;
    }

    public final void setFrame(int frame) { this.frame = frame; }
    public final void setLayer(int layer) { this.layer = layer; }

    public final void setDirty() { dirty = 1; }

    public final void clearSounds() {
        pressSound = -1;
        releaseSound = -1;
    }

    public final void setAlpha(int alpha) { this.alpha = alpha; }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
        setCaption(text);
    }

    public final void setHeight(int height) { this.halfH = height >> 1; }

    public final void setWidth(int width) { this.halfW = width >> 1; }

    public final void setText(String text) { this.text = text; }

    public final void setLeftText(String leftText) { this.leftText = leftText; }

    public final void setRightText(String rightText) { this.rightText = rightText; }

    public final void setCaption(String text) {
        if (text != null) {
            this.text = text;
            // textColor doubles as the font index for measuring; a null text leaves text and size
            // unchanged.
            this.halfW = Palette.textWidth(text, textColor) >> 1;
            this.halfH = Palette.lineHeights[textColor] >> 1;
        }
    }

    public final void initSize(int width, int height) {
        this.initTrack(StringTable.getString(spriteId),
                1, width, height,
                5, 2);
    }

    /**
     * Sizes the widget and builds the text block; a scroller and scroll bar exist only when the
     * text is taller than the box.
     */
    public final void initTrack(String text, int fontId, int width, int height, int scrollColor, int scrollShadowColor) {
        halfW = width >> 1;
        halfH = height >> 1;
        track = new TextBlock(text, 1, width, height, 5, 2);
        clipper = new ClipRegion();
        if (track.getTextHeight() > track.getHeight()) {
            scroller = new ScrollPhysics(track.getTextHeight() - track.getHeight());
            scrollHelper = new ScrollBar(false);
            scrollHelper.setLengths(track.getTextHeight(), track.getHeight());
        } else
            track.setScrollOffset(-(track.getHeight() - track.getTextHeight()) >> 1);
    }

    public final void setFlipped(boolean flipped) {
        if (flipped)
            setFlag(1024);
        else
            clearFlag(1024);
    }

    public final boolean isFlipped() { return (state & STATE_FLIPPED) != 0; }

    private boolean handleTouch(int x, int y, boolean expanded) {
        // Disabled widgets and icons ignore input and report not pressed.
        if ((state & 0xFF) == STATE_ENABLED && type != TYPE_ICON) {
            int hitHalfW = halfW;
            int hitHalfH = halfH;

            // During a drag, button types accept touches up to twice their half extents, so a
            // finger can drift off the edge without cancelling the press.
            if (expanded) {
                switch (type) {
                    case TYPE_SMALL_BTN: case TYPE_LARGE_BTN:
                    case TYPE_TOGGLE: case TYPE_PANEL_HDR: case TYPE_PANEL_BTN:
                    case TYPE_PANEL_TOGGLE:
                        hitHalfW <<= 1;
                        hitHalfH <<= 1;
                        break;
                }
            }

            if (Math.abs(posX - x) <= hitHalfW && Math.abs((posY) - y) <= hitHalfH) {
                // Remembered so the spinner can tell whether the touch landed above or below its
                // centre.
                targetY = y;

                if (track != null && scroller != null) {
                    scroller.startDrag(y);
                    scrollHelper.resetHideCountdown();
                }

                hovered = true;

                // Press effects run only on the first touch inside, not again on each drag move
                // while already pressed.
                if ((state & STATE_PRESSED) == 0) {
                    if ((dirty & 1) == 0)
                        setFlag(256);
                    else
                        setFlag(768);

                    if (pressSound != -1)
                        KeyBindings.lookup(pressSound);

                    if (type == TYPE_SPINNER) {
                        // Touching above the centre advances the letter and kicks the upper arrow;
                        // touching below steps back, for example from index 0 to 25, and kicks the
                        // lower arrow.
                        if (targetY < posY) {
                            angleVelX += 4096;
                            letterIndex++;

                            if (letterIndex >= LETTERS.length())
                                letterIndex = 0;

                        } else if (targetY > posY) {
                            angleVelY += 4096;
                            letterIndex--;

                            if (letterIndex < 0)
                                letterIndex = LETTERS.length() - 1;
                        }
                    }
                }
            } else {
                // Moving outside clears PRESSED, which makes the later handleRelease ignore this
                // touch.
                hovered = false;
                clearFlag(256);
            }

            return (state & STATE_PRESSED) != 0;
        } else
            return false;
    }

    /**
     * Touch-down entry: plain hit test with the normal extents.
     */
    public final boolean handleHover(int x, int y) { return handleTouch(x, y, false); }
    public final boolean handleDrag(int x, int y) {
        if ((state & 0xFF) == STATE_ENABLED && type != TYPE_ICON) {
            switch (type) {
                case TYPE_SCROLL_AREA:
                    // Scroll areas follow the finger only if the touch began inside them, and
                    // report the drag as consumed.
                    if (hovered) {
                        if (scroller != null) {
                            scroller.dragTo(y);
                            scrollHelper.resetHideCountdown();
                        }
                        return true;
                    }
                    break;
                default:
                    // Other types re-test with the enlarged area while pressed, so leaving it
                    // cancels the press.
                    if ((state & STATE_PRESSED) != 0)
                        return handleTouch(x, y, true);
                    break;
            }
            return false;
        } else
            return false;
    }

    public final boolean handleRelease(int x, int y) {
        // Only a touch that is still pressed counts; a press already cancelled by dragging away
        // returns false.
        if ((state & 0xFF) == STATE_ENABLED && type != TYPE_ICON && (state & STATE_PRESSED) != 0) {
            clearFlag(256);
            hovered = false;
            if (scroller != null)
                scroller.release();
            // Release accepts twice the half extents for every type.
            if (Math.abs(posX - x) <= halfW << 1 && Math.abs((posY) - y) <= halfH << 1) {
                if ((dirty & 1) == 0)
                    setFlag(2560);
                if (type == TYPE_PANEL_HDR || type == TYPE_PANEL_BTN)
                    state ^= 1024;
                if (releaseSound != -1)
                    KeyBindings.lookup(releaseSound);
                return true;
            } else
                return false;
        } else
            return false;
    }

    private void drawAt(int offX, int offY) {
        // 65536 is normal size; the pressed scale is used only while STATE_PRESSED is set, and the
        // optional overlay sprite appears only then.
        int drawScale = 65536;

        if ((state & STATE_PRESSED) != 0)
            drawScale = scale;

        FixedMath.drawScaled(spriteId,
                (int) (posX + offX), (int) (posY + offY), drawScale);

        if (spriteOnId >= 0 && (state & STATE_PRESSED) != 0)
            FixedMath.drawScaled(spriteOnId,
                    (int) (posX + offX), (int) (posY + offY), drawScale);

    }

    private void setFlag(int flag) {
        if ((state & flag) != flag)
            state |= flag;
    }

    private void clearFlag(int flag) {
        if ((state & flag) != 0)
            state &= ~flag;
    }

    /**
     * Fade moves by dt * 180 toward 65536 when enabled or 0 when not, clamped at both ends; from
     * 0, full visibility takes about 365 dt units.
     */
    public final void update(int dt) {
        if (isEnabled()) {
            if (fade < 65536) {
                fade += dt * 180;
                if (fade > 65536)
                    fade = 65536;
            }
        } else if (fade > 0) {
            fade -= dt * 180;
            if (fade < 0)
                fade = 0;
        }
        switch (type) {
            case TYPE_SCROLL_AREA:
                if (track != null && scroller != null) {
                    // Physics runs first, and its offset then drives both the text position and
                    // the scroll-bar thumb before the bar's hide fade advances.
                    scroller.update(dt);

                    int offset = scroller.getOffset();
                    track.setScrollOffset(offset);
                    scrollHelper.updateThumb(offset);
                    scrollHelper.fade(dt);
                }
                break;

            case TYPE_PROGRESS:
                angle += dt * 50;
                break;

            case TYPE_SPINNER:
                // spring the two arrows back toward full scale
                angleX += angleVelX;
                // Spring pulls about 0.31 of the error back each step and damping keeps 0.9375 of
                // velocity; after a press, angleX 65536 with velocity 4096 becomes 69632, then
                // velocity 4096 - 1280 = 2816 damps to 2640.
                angleVelX += (65536 - angleX) * 80 >> 8;
                angleVelX = (angleVelX * 240) >> 8;
                angleY += angleVelY;
                angleVelY += (65536 - angleY) * 80 >> 8;
                angleVelY = (angleVelY * 240) >> 8;
                break;
        }
    }

}
