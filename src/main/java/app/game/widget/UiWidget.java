/*
 * Implements one touch-driven menu element whose kind code, fixed at construction, selects how it
 * is sized, drawn and how it reacts to input: image buttons, text panels, toggle buttons, plain or
 * wrapped scrolling text, a rotating image, a setting row, a three-column row and a letter picker.
 * The constructor derives half extents from textures, font measurements or SubmitScoreTask widths,
 * and the centre-based hit tests in updateDrag and handleRelease compare touch points against
 * those extents around originX/originY. Input runs updateHover (press), then handleDrag (move),
 * then handleRelease, all tracked as bits in state; a completed click raises bit 512, which the
 * caller consumes once through takeFlag. tick advances the fade, rotation, arrow springs and
 * scrolling, and draw renders by kind.
 */
package app.game.widget;

import app.graphics.texture.Canvas;
import app.graphics.texture.Font;
import app.graphics.texture.TextureManager;
import app.locale.SineTable;
import app.locale.StringTable;
import app.social.facebook.SubmitScoreTask;
import app.sound.Offsets;
import app.sound.ScrollSpring;
import app.sound.SfxPlayer;

public final class UiWidget {
    /**
     * Letters cycled by kind 11; charIndex indexes into it and wraps at both ends, so its length
     * of 26 sets the cycle.
     */
    private static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private String topLabel;
    private String bottomLabel;
    /**
     * Kind 7 rotation accumulator; draw uses only its low 16 bits, mapped onto 0..359 degrees.
     */
    private int rotation;
    /**
     * Bit of Offsets.offsetX that decides whether kind 9 draws overlay texture 185.
     */
    private int bitIndex;
    private int charIndex;
    /**
     * Bit 1, set by markFlagged, makes a press raise click bit 512 at once instead of on release.
     */
    private int flags;
    private int value;
    /**
     * True while a press that began inside the widget is held; kind 3 reads it to keep dragging
     * the scroll spring.
     */
    private boolean pressed;
    /**
     * Y of the latest accepted touch; kind 11 compares it with originY to pick the upper or lower
     * arrow.
     */
    private int lastY;
    private ClipRegion clipper;
    private WrappedText wrappedText;
    private ScrollSpring scrollBar;
    private ScrollBar scrollView;
    private int progress;
    private int kind;
    private int resourceId;
    private int originX;
    private int originY;
    private int clickSound;
    private int releaseSound;
    /**
     * Visibility in 16.16 fixed point from 0 to 65536; tick moves it up while enabled and down
     * otherwise, and draw does nothing at 0.
     */
    private int fadeAlpha;
    /**
     * Low byte is a mode where 1 means enabled; bit 256 is pressed, 512 click pending, 1024
     * highlighted or toggled on, 2048 set together with 512 on release, and 4096 hides the widget
     * in draw.
     */
    private int state;
    /**
     * Draw scale while pressed, 16.16 fixed point: 81920 is 1.25, and useLargeScale lowers it to
     * 69632, which is 1.0625.
     */
    private int scale;
    private String text;
    private int fontIndex;
    private int overlayResourceId;
    private int tint;
    private int textFont;
    /**
     * Kind 11 arrow scales and velocities in 16.16; the upper arrow uses scaleX and the lower one
     * scaleY.
     */
    private int scaleX;
    private int scaleXVelocity;
    private int scaleY;
    private int scaleYVelocity;
    private int iconSprite;
    /**
     * Half extents around the origin; getWidth and getHeight double them, so an odd size set
     * through setWidth loses one pixel.
     */
    private int halfWidth;
    private int halfHeight;

    /**
     * resId is a texture id for image kinds and a StringTable id for text kinds; a negative id
     * leaves text null and measures as zero width for kinds 1, 2 and 12.
     */
    public UiWidget(int widgetProgress, int widgetKind, int resId, int initialState) {
        this.progress = widgetProgress;
        this.kind = widgetKind;
        this.resourceId = resId;
        this.fontIndex = 1;
        this.originX = 0;
        this.originY = 0;
        this.clickSound = -1;
        this.releaseSound = -1;
        // These kinds get click sound 27; all others stay silent at -1 until nothing changes it.
        boolean soundTriggerKind = widgetKind == 4
                || widgetKind == 13
                || widgetKind == 1
                || widgetKind == 2
                || widgetKind == 12
                || widgetKind == 0
                || widgetKind == 9
                || widgetKind == 11;

        if (soundTriggerKind) {
            this.clickSound = 27;
        }

        this.state = initialState;
        this.scale = 81920;
        // An enabled widget starts fully visible; any other starts at fadeAlpha 0 and fades in
        // through tick once enabled.
        if (this.isEnabled()) {
            this.fadeAlpha = 65536;
        }

        this.overlayResourceId = -1;
        this.tint = 0;
        switch (widgetKind) {
            case 0:
            case 4:
            case 8:
                // Image kinds take half the texture size, so a 120x60 texture gives 60 and 30.
                this.halfWidth = TextureManager.getWidth(this.resourceId) >> 1;
                this.halfHeight = TextureManager.getHeight(this.resourceId) >> 1;
                break;
            case 1:
                int labelWidth = 0;
                if (resId >= 0) {
                    this.text = StringTable.getString(resId);
                    labelWidth = Font.measure(this.text, this.fontIndex);
                }

                // Panel width comes from SubmitScoreTask for the measured label, while the height
                // always follows texture 149 regardless of text.
                this.halfWidth = SubmitScoreTask.panelWidth(labelWidth) >> 1;
                this.halfHeight = TextureManager.getHeight(149) >> 1;
                break;
            case 2:
            case 12:
                int toggleWidth = 0;
                if (resId >= 0) {
                    this.text = StringTable.getString(resId);
                    toggleWidth = Font.measure(this.text, this.fontIndex);
                }

                // Toggle kinds 2 and 12 size with buttonWidth rather than panelWidth; setText
                // keeps the same split.
                this.halfWidth = SubmitScoreTask.buttonWidth(toggleWidth) >> 1;
                this.halfHeight = TextureManager.getHeight(149) >> 1;
                break;
            case 3:
                // Kind 3 stays 0x0 until layoutText or setWidth/setHeight give it a size, so
                // earlier hit tests only match the exact origin.
                this.halfWidth = 0;
                this.halfHeight = 0;
                break;
            case 5:
                this.textFont = 1;
                if (this.resourceId >= 0) {
                    this.setTextWithFont(StringTable.getString(this.resourceId));
                }
                break;
            case 6:
                this.halfWidth = 339;
                this.halfHeight = Font.lineHeights[2] >> 1;
                break;
            case 7:
                int orbitSize = 181;
                this.halfWidth = TextureManager.getWidth(orbitSize) >> 1;
                this.halfHeight = TextureManager.getHeight(orbitSize) >> 1;
                break;
            case 9:
                this.halfWidth = 199;
                // Multiplying by 304 and shifting by 9 scales by 0.59375, so a texture 64 high
                // gives 38.
                this.halfHeight = TextureManager.getHeight(184) * 304 >> 9;
                if (resId >= 0) {
                    this.text = StringTable.getString(resId);
                }
                break;
            case 10:
                this.halfWidth = 25;
                this.halfHeight = 25;
                break;
            case 11:
                // One 'W' in font 0 sets the width; the height spans the arrow texture plus half a
                // text line, so the arrows drawn at drawY ± halfHeight clear the letter.
                this.halfWidth = Font.measure("W", 0) >> 1;
                this.halfHeight = TextureManager.getHeight(187) + (Font.lineHeights[0] >> 1);
                // Both arrow springs start at rest at scale 1.0.
                this.scaleX = 65536;
                this.scaleXVelocity = 0;
                this.scaleY = 65536;
                this.scaleYVelocity = 0;
                break;
            case 13:
                this.fontIndex = 1;
                this.text = StringTable.getString(resId);
                this.halfWidth = SubmitScoreTask.panelWidth(Font.measure(this.text, 1)) >> 1;
                this.halfHeight = Font.lineHeights[0] >> 1;
                // No icon until setIconResource, which also resizes the widget.
                this.iconSprite = -1;
                break;
        }

    }

    /**
     * Shared hit test and press logic for updateHover (drag false) and handleDrag (drag true);
     * acts only in mode 1 and never for kind 8, and returns whether the pressed bit is set
     * afterward.
     */
    private boolean updateDrag(int x, int y, boolean drag) {
        boolean returnState = false;
        if ((this.state & 0xff) == 1 && this.kind != 8) {
            int halfw = this.halfWidth;
            int halfh = this.halfHeight;
            if (drag && (this.kind == 4
                    || this.kind == 13
                    || this.kind == 1
                    || this.kind == 2
                    || this.kind == 12
                    || this.kind == 0)) {
                // While dragging, these kinds allow twice the half extents, so a held press with
                // halfWidth 50 survives until the point is 100 px from the centre.
                halfw <<= 1;
                halfh <<= 1;
            }

            if (Math.abs(this.originX - x) <= halfw && Math.abs(this.originY - y) <= halfh) {
                this.lastY = y;
                // Starts a scroll drag at this y when the text has a scroll spring, which
                // layoutText creates only for overflowing text.
                if (this.wrappedText != null && this.scrollBar != null) {
                    this.scrollBar.startDrag(y);
                    this.scrollView.computeVelocity();
                }
                this.pressed = true;
                // Press effects run only on the transition into pressed, so further moves inside
                // do not replay the sound or step the letter again.
                if ((this.state & 256) == 0) {
                    // With markFlagged set, click bit 512 is raised now together with pressed (768
                    // = 256 | 512), and release adds no click.
                    if ((this.flags & 1) == 0) {
                        this.setFlag(256);
                    } else {
                        this.setFlag(768);
                    }

                    if (this.clickSound != -1) {
                        SfxPlayer.findSound(this.clickSound);
                    }

                    if (this.kind == 11) {
                        // Pressing above the centre steps forward and bumps the upper arrow; below
                        // steps back and bumps the lower one; exactly at originY only the sound
                        // applies. From charIndex 25 a forward step wraps to 0.
                        if (this.lastY < this.originY) {
                            this.scaleXVelocity += 4096;
                            ++this.charIndex;
                            if (this.charIndex >= alphabet.length()) {
                                this.charIndex = 0;
                            }
                        } else if (this.lastY > this.originY) {
                            this.scaleYVelocity += 4096;
                            --this.charIndex;
                            if (this.charIndex < 0) {
                                this.charIndex = alphabet.length() - 1;
                            }
                        }
                    }
                }
            } else {
                // Leaving the area cancels the press, so a later handleRelease returns false and
                // no click is raised.
                this.pressed = false;
                this.clearFlag(256);
            }

            returnState = (this.state & 256) != 0;
        }

        return returnState;
    }

    /**
     * Draws at scale 1.0 normally and at this.scale while pressed; the overlay is drawn only while
     * pressed and only when its id is non-negative.
     */
    private void drawIcon(int x, int y) {
        int iconScale = 65536;
        if ((this.state & 256) != 0) {
            iconScale = this.scale;
        }

        TextureManager.draw(this.resourceId, this.originX + x, this.originY + y, iconScale);
        if (this.overlayResourceId >= 0 && (this.state & 256) != 0) {
            TextureManager.draw(this.overlayResourceId, this.originX + x, this.originY + y, iconScale);
        }

    }

    private void setFlag(int removeStateFlag) {
        if ((this.state & removeStateFlag) != removeStateFlag) {
            this.state |= removeStateFlag;
        }

    }

    private void clearFlag(int removeStateFlag) {
        if ((this.state & removeStateFlag) != 0) {
            this.state &= ~removeStateFlag;
        }

    }

    /**
     * -2817 is the complement of 0xB00: it clears pressed, click-pending and bit 2048 but keeps
     * mode, highlight and 4096. A scroll spring, if any, is reset and the bar recomputed.
     */
    public final void reset() {
        this.state &= -2817;
        if (this.scrollBar != null) {
            this.scrollBar.reset();
            this.scrollView.computeVelocity();
        }

    }

    public final void setValue(int newValue) {
        this.value = newValue;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * Resizes like the constructor: kinds 2 and 12 use buttonWidth and every other kind
     * panelWidth, so on an image kind it replaces the texture size too. Null text measures as
     * width 0.
     */
    public final void setText(String text) {
        this.text = text;
        int textWidth = 0;
        if (this.text != null) {
            textWidth = Font.measure(this.text, this.fontIndex);
        }

        if (this.kind != 2 && this.kind != 12) {
            this.halfWidth = SubmitScoreTask.panelWidth(textWidth) >> 1;
            this.halfHeight = TextureManager.getHeight(149) >> 1;
        } else {
            this.halfWidth = SubmitScoreTask.buttonWidth(textWidth) >> 1;
            this.halfHeight = TextureManager.getHeight(149) >> 1;
        }

    }

    /**
     * Builds the wrapped text with font 1, a 7 px margin each side and flag 2 for centred lines. A
     * ScrollSpring and ScrollBar exist only when the text is taller than the box: total 300 in a
     * 200 box gives range 100. Short text gets a negative scroll: 120 in a 200 box starts 40 px
     * down.
     */
    public final void layoutText(String text, int fontindex, int width, int height, int x, int y) {
        this.halfWidth = width >> 1;
        this.halfHeight = height >> 1;
        this.wrappedText = new WrappedText(text, 1, width, height, 7, 2);
        this.clipper = new ClipRegion();
        if (this.wrappedText.getTotalHeight() > this.wrappedText.getHeight()) {
            this.scrollBar = new ScrollSpring(this.wrappedText.getTotalHeight() - this.wrappedText.getHeight());
            this.scrollView = new ScrollBar(false);
            this.scrollView.setRange(this.wrappedText.getTotalHeight(), this.wrappedText.getHeight());
        } else {
            // Text fits: center it vertically.
            this.wrappedText.setScrollY(-(this.wrappedText.getHeight() - this.wrappedText.getTotalHeight()) >> 1);
        }

    }

    public final void setHighlight(boolean highlight) {
        if (highlight) {
            this.setFlag(1024);
        } else {
            this.clearFlag(1024);
        }

    }

    public final int getValue() {
        return this.value;
    }

    public final void setProgress(int newProgress) {
        this.progress = newProgress;
    }

    /**
     * Uses resourceId as a StringTable id for the wrapped text.
     */
    public final void setLayoutFromResource(int width, int height) {
        this.layoutText(StringTable.getString(this.resourceId), 1, width, height, 7, 2);
    }

    /**
     * Null is ignored, keeping the old text and size; otherwise the extents are exactly the text
     * width and one line height in textFont, with no panel padding.
     */
    public final void setTextWithFont(String newText) {
        if (newText != null) {
            this.text = newText;
            this.halfWidth = Font.measure(newText, this.textFont) >> 1;
            this.halfHeight = Font.lineHeights[this.textFont] >> 1;
        }
    }

    public final void markFlagged() {
        this.flags = 1;
    }

    public final void setTopLabel(String label) {
        this.topLabel = label;
    }

    public final void setWidth(int width) {
        this.halfWidth = width >> 1;
    }

    /**
     * Touch entry point: may start a press, with its sound and letter step, and returns true while
     * the widget is pressed.
     */
    public final boolean updateHover(int x, int y) {
        return this.updateDrag(x, y, false);
    }

    public final void clearSounds() {
        this.clickSound = -1;
        this.releaseSound = -1;
    }

    public final void setPlainText(String newText) {
        this.text = newText;
    }

    public final void setHeight(int height) {
        this.halfHeight = height >> 1;
    }

    /**
     * Only continues an existing press: kind 3 drags the scroll spring and returns true while
     * pressed even with nothing to scroll; other kinds re-run the hit test with doubled tolerance
     * and drop the press once outside.
     */
    public final boolean handleDrag(int x, int y) {
        if ((this.state & 0xff) == 1 && this.kind != 8) {
            switch(this.kind) {
                case 3:
                    if (this.pressed) {
                        if (this.scrollBar != null) {
                            this.scrollBar.drag(y);
                            this.scrollView.computeVelocity();
                        }

                        return true;
                    }
                    return false;
                default:
                    return (this.state & 256) != 0 && this.updateDrag(x, y, true);
            }
        } else {
            return false;
        }
    }

    public final int getProgress() {
        return this.progress;
    }

    public final void setBottomLabel(String label) {
        this.bottomLabel = label;
    }

    /**
     * Keeps the upper bits (0xff00, including highlight and the 4096 hide bit) and replaces the
     * low-byte mode, then calls reset, so a press or pending click is dropped on every mode
     * change.
     */
    public final void setState(int newState) {
        this.state = this.state & 0xff00 | newState;
        if ((this.state & 0) == 0) {
            this.reset();
        }

    }

    /**
     * Requires mode 1, a kind other than 8 and a held press. The full width and height from the
     * centre serve as tolerance, the same as the drag tolerance of most kinds.
     */
    public final boolean handleRelease(int x, int y) {
        if ((this.state & 0xff) == 1 && this.kind != 8 && (this.state & 256) != 0) {
            this.clearFlag(256);
            this.pressed = false;
            if (this.scrollBar != null) {
                this.scrollBar.computeVelocity();
            }

            if (Math.abs(this.originX - x) <= this.halfWidth << 1 && Math.abs(this.originY - y) <= this.halfHeight << 1) {
                if ((this.flags & 1) == 0) {
                    // 2560 is 512 | 2048; bit 512 is the click that takeFlag consumes.
                    this.setFlag(2560);
                }

                // Kinds 2 and 12 flip their highlight bit on each accepted release, so they act as
                // on/off toggles.
                if (this.kind == 2 || this.kind == 12) {
                    this.state ^= 1024;
                }

                if (this.releaseSound != -1) {
                    SfxPlayer.findSound(this.releaseSound);
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final void setTint(int newTint) {
        this.tint = newTint;
    }

    /**
     * offsetX and offsetY shift the whole widget; nothing is drawn while bit 4096 is set or
     * fadeAlpha is 0.
     */
    public final void draw(int offsetX, int offsetY) {
        if ((this.state & 4096) == 0 && this.fadeAlpha > 0) {
            int drawX;
            int drawY;
            int iconY;
            int drawWidth;
            int iconDrawX;
            switch(this.kind) {
                case 0:
                    if (this.fadeAlpha > 0) {
                        // Slide in from the nearer vertical screen edge while fading.
                        int transitionY = -this.halfHeight;
                        if (this.originY > 240) {
                            transitionY = 480 + this.halfHeight;
                        }

                        // fadeAlpha is scaled onto 0..90 and subtracted from 90; SineTable.sin of
                        // that angle, divided by 65536, sets how far drawY lies from transitionY
                        // toward originY + offsetY.
                        drawY = transitionY + (SineTable.sin(90 - (this.fadeAlpha * 90 >> 16)) * (this.originY + offsetY - transitionY) >> 16);
                        if ((this.state & 256) == 0) {
                            TextureManager.draw(this.resourceId, offsetX + this.originX, drawY);
                        } else {
                            TextureManager.draw(this.resourceId, offsetX + this.originX, drawY, this.scale);
                        }
                    }
                // Case 0 falls through into default, which only breaks.
                default:
                    break;
                case 1:
                    drawX = offsetX + this.originX;
                    drawY = offsetY + this.originY;
                    int interpolateComp = 0;
                    if (this.text != null) {
                        interpolateComp = Font.measure(this.text, 1);
                    }

                    int textHeightActual = Font.lineHeights[1];
                    // The tile is placed by its top edge, hence drawY - halfHeight, and the label
                    // is centred on the origin in font 1.
                    SubmitScoreTask.drawTile(this.tint, drawX, drawY - this.halfHeight, SubmitScoreTask.centerOffset(this.halfWidth << 1), (this.state & 256) != 0, true);
                    Canvas.drawText(drawX - (interpolateComp >> 1), drawY - (textHeightActual >> 1) + 0, this.text, 1);
                    break;
                case 2:
                    drawX = offsetX + this.originX;
                    drawY = offsetY + this.originY;
                    iconY = 0;
                    if (this.text != null) {
                        iconY = Font.measure(this.text, 1);
                    }

                    iconDrawX = Font.lineHeights[1];
                    // The button body is 140 px narrower than the full width and receives both the
                    // pressed and toggled state.
                    SubmitScoreTask.drawButton(this.tint, drawX, drawY - this.halfHeight, (this.halfWidth << 1) - 140, (this.state & 256) != 0, this.isHighlighted());
                    Canvas.drawText(drawX - (iconY >> 1), drawY - (iconDrawX >> 1) + 0, this.text, 1);
                    break;
                case 5:
                    if (this.text != null) {
                        drawX = this.originX + offsetX;
                        drawY = this.originY + offsetY;
                        Canvas.drawText(drawX - this.halfWidth, drawY - this.halfHeight, this.text, this.textFont);
                    }
                    break;
                case 3:
                    drawX = this.originX + offsetX - this.halfWidth;
                    drawY = this.originY + offsetY - this.halfHeight;
                    // Clips to the text box so scrolled lines outside it are hidden; the scroll
                    // bar, if any, is painted just right of the box.
                    this.clipper.apply(drawX, drawY, this.wrappedText.getWidth(), this.wrappedText.getHeight());
                    this.wrappedText.draw(drawX, drawY);
                    this.clipper.restore();
                    if (this.scrollView != null) {
                        this.scrollView.paint(drawX + this.wrappedText.getWidth(), drawY);
                    }
                    break;
                case 4:
                case 8:
                    this.drawIcon(offsetX, offsetY);
                    break;
                case 6:
                    if (this.text != null && this.topLabel != null && this.bottomLabel != null) {
                        drawX = this.originX + offsetX - this.halfWidth;
                        drawY = this.originY + offsetY - this.halfHeight;
                        Canvas.drawText(drawX, drawY, this.topLabel, 2);
                        drawX += 71;
                        Canvas.drawText(drawX, drawY, this.text, 2);
                        // Right-aligns bottomLabel in a 115 px column: a 40 px label is drawn 71 +
                        // 491 + 75 = 637 px from the left edge.
                        iconY = 115 - Font.measure(this.bottomLabel, 2);
                        Canvas.drawText(drawX + 491 + iconY, drawY, this.bottomLabel, 2);
                    }
                    break;
                case 7:
                    drawX = this.originX + offsetX - this.halfWidth;
                    drawY = this.originY + offsetY - this.halfHeight;
                    // Alpha 0..255 comes from fadeAlpha; the angle is (rotation & 0xffff) * 360 >>
                    // 16, so 16384 gives 90 degrees.
                    iconY = this.fadeAlpha * 255 >> 16;
                    TextureManager.draw(181, drawX, drawY, (this.rotation & 0xffff) * 360 >> 16, iconY);
                    break;
                case 9:
                    drawX = offsetX + this.originX;
                    drawY = offsetY + this.originY;
                    drawWidth = 0;
                    if (this.text != null) {
                        drawWidth = Font.measure(this.text, 2);
                    }

                    SubmitScoreTask.drawTile(this.tint, drawX, drawY - (TextureManager.getHeight(149) >> 1), SubmitScoreTask.centerOffset(this.halfWidth << 1), (this.state & 256) != 0, true);
                    iconDrawX = drawX - this.halfWidth + 25;
                    TextureManager.draw(184, iconDrawX, drawY);
                    // Overlay 185 goes over image 184 when bit bitIndex of Offsets.offsetX is set.
                    boolean isSimpleSetting = (1 << this.bitIndex & Offsets.offsetX) != 0;
                    if (isSimpleSetting) {
                        TextureManager.draw(185, iconDrawX, drawY);
                    }

                    // The text sits 9 px below the tile's top edge rather than vertically centred.
                    Canvas.drawText(drawX - (drawWidth >> 1), drawY - (TextureManager.getHeight(149) >> 1) + 9, this.text, 2);
                    break;
                case 11:
                    drawX = offsetX + this.originX;
                    drawY = offsetY + this.originY;
                    String letter = "" + alphabet.charAt(this.charIndex);
                    int letterWidth = Font.measure(letter, 0);
                    int letterHalfHeight = Font.lineHeights[0] >> 1;
                    TextureManager.draw(187, drawX, drawY - this.halfHeight, this.scaleX);
                    TextureManager.draw(187, drawX, drawY + this.halfHeight, false, 180, 255, this.scaleY);
                    Canvas.drawText(drawX - (letterWidth >> 1), drawY - letterHalfHeight, letter, 0);
                    break;
                case 12:
                    drawX = offsetX + this.originX;
                    drawY = offsetY + this.originY;
                    drawWidth = 0;
                    if (this.text != null) {
                        drawWidth = Font.measure(this.text, 1);
                    }

                    iconDrawX = Font.lineHeights[1];
                    // Kind 12 draws through drawMark with no pressed argument, so only the
                    // highlight state shows.
                    SubmitScoreTask.drawMark(drawX, drawY - (TextureManager.getHeight(170) >> 1), (this.halfWidth << 1) - 140, this.isHighlighted());
                    Canvas.drawText(drawX - (drawWidth >> 1), drawY - (iconDrawX >> 1) + 0, this.text, 1);
                    break;
                case 13:
                    drawX = offsetX + this.originX;
                    drawY = offsetY + this.originY;
                    drawWidth = 0;
                    if (this.text != null) {
                        drawWidth = Font.measure(this.text, this.fontIndex);
                    }

                    iconY = Font.lineHeights[this.fontIndex];
                    SubmitScoreTask.drawTile(0, drawX - this.halfWidth, drawY - (TextureManager.getHeight(149) >> 1), SubmitScoreTask.centerOffset(this.halfWidth << 1), (this.state & 256) != 0, false);
                    iconDrawX = TextureManager.getWidth(this.iconSprite);
                    // Text is centred in the width beside the icon: with halfWidth 100, icon 40
                    // and text 60, iconXOffset is 160, the text starts at drawX - 50 and the icon
                    // centre is at drawX + 80.
                    int iconXOffset = (this.halfWidth << 1) - iconDrawX;
                    if ((this.state & 256) == 0) {
                        TextureManager.draw(this.iconSprite, drawX + this.halfWidth - (iconDrawX >> 1), drawY);
                    } else {
                        TextureManager.draw(this.iconSprite, drawX + this.halfWidth - (iconDrawX >> 1), drawY, this.scale);
                    }

                    Canvas.drawText(drawX - this.halfWidth + (iconXOffset - drawWidth >> 1), drawY - (iconY >> 1) + 0, this.text, this.fontIndex);
            }

        }
    }

    public final boolean isEnabled() {
        return (this.state & 0xff) == 1;
    }

    /**
     * Clears only the pressed bit; -257 is the complement of 256.
     */
    public final void deactivate() {
        this.state &= -257;
    }

    /**
     * Changes the font of kind 5 text and resizes through setTextWithFont; with null text the old
     * size is kept.
     */
    public final void setFontIndex(int newFontIndex) {
        this.textFont = newFontIndex;
        this.setTextWithFont(this.text);
    }

    public final void setBitIndex(int index) {
        this.bitIndex = index;
    }

    /**
     * Consume-once click read: clears bit 512 and reports whether it was set while in mode 1, so a
     * second call returns false until the next click.
     */
    public final boolean takeFlag() {
        int oldState = this.state;
        this.clearFlag(512);
        return (oldState & 0xff) == 1 && (oldState & 512) != 0;
    }

    public final int getKind() {
        return this.kind;
    }

    /**
     * Width is 1.5 times the icon width plus the text panel width, halved: icon 40 and panel 200
     * give halfWidth 130. Height is the larger of half a font 0 line and half the icon.
     */
    public final void setIconResource(int newIcon) {
        this.iconSprite = newIcon;
        int iconHeight = TextureManager.getHeight(this.iconSprite);
        this.halfWidth = (TextureManager.getWidth(this.iconSprite) * 384 >> 8) + SubmitScoreTask.panelWidth(Font.measure(this.text, 1)) >> 1;
        this.halfHeight = Font.lineHeights[0] >> 1;
        if (this.halfHeight < iconHeight >> 1) {
            this.halfHeight = iconHeight >> 1;
        }

    }

    public final int getOriginX() {
        return this.originX;
    }

    /**
     * Fade moves 180 per unit of elapsedTick and is clamped at both ends, so a full fade takes 365
     * units (65536 / 180 rounded up).
     */
    public final void tick(int elapsedTick) {
        if (this.isEnabled()) {
            if (this.fadeAlpha < 65536) {
                this.fadeAlpha += elapsedTick * 180;
                if (this.fadeAlpha > 65536) {
                    this.fadeAlpha = 65536;
                }
            }
        } else if (this.fadeAlpha > 0) {
            this.fadeAlpha -= elapsedTick * 180;
            if (this.fadeAlpha < 0) {
                this.fadeAlpha = 0;
            }
        }

        switch(this.kind) {
            case 3:
                // Advances the scroll spring and pushes its position to the text and the scroll
                // bar.
                if (this.wrappedText != null && this.scrollBar != null) {
                    this.scrollBar.update(elapsedTick);
                    int scrollVal = this.scrollBar.getPosition();
                    this.wrappedText.setScrollY(scrollVal);
                    this.scrollView.setSnap(scrollVal);
                    this.scrollView.startDrag(elapsedTick);
                }
                return;
            case 7:
                // At 50 per unit, a full turn of 65536 takes about 1311 units.
                this.rotation += elapsedTick * 50;
                return;
            case 11:
                // Damped springs pulling both arrow scales back to 1.0 (65536).
                this.scaleX += this.scaleXVelocity;
                // Each tick the spring adds 80/256 of the distance to 65536, then damping keeps
                // 240/256 of the velocity, so a 4096 press bump swells the arrow and it settles
                // back toward 1.0.
                this.scaleXVelocity += (65536 - this.scaleX) * 80 >> 8;
                this.scaleXVelocity = this.scaleXVelocity * 240 >> 8;
                this.scaleY += this.scaleYVelocity;
                this.scaleYVelocity += (65536 - this.scaleY) * 80 >> 8;
                this.scaleYVelocity = this.scaleYVelocity * 240 >> 8;
                return;
            default:
        }
    }

    public final int getOriginY() {
        return this.originY;
    }

    public final int getWidth() {
        return this.halfWidth << 1;
    }

    public final int getHeight() {
        return this.halfHeight << 1;
    }

    public final void useLargeScale() {
        this.scale = 69632;
    }

    public final boolean isHighlighted() {
        return (this.state & 1024) != 0;
    }
}
