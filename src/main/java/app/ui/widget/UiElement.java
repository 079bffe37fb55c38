/*
 * Represents one on-screen control whose numeric type, picked in the constructor, decides its
 * size, how draw() renders it and how it reacts to touches. The owner calls animate() each frame
 * to move opacity and type-specific motion, then draw() with the parent origin. Touches go through
 * touchDown, touchDrag and touchUp, which hit-test against the element's own x/y and update the
 * shared flags word. consumeClick later reads and clears the click bit those handlers set.
 * Text-bearing types size themselves from BitmapFont and FontTable measurements, and the scrolling
 * type (3) gets its WrappedText, ScrollPhysics and ScrollBar from setLayout.
 */
package app.ui.widget;

import app.graphics.BitmapFont;
import app.graphics.FontTable;
import app.graphics.Graphics;
import app.network.social.AuthenticateTask;
import app.sound3.Offsets;
import app.sound3.ScrollPhysics;
import app.sound3.SfxPlayer;
import app.tables.StringTable;
import app.tables.TrigTable;

public final class UiElement {
    private int id;
    private int type;
    private int resourceId;
    private int defaultFont;
    private int textAlign;
    private String label;
    private String subtitle;
    private String subtext;
    private int x;
    private int y;
    private int halfWidth;
    private int halfHeight;
    private int color;
    private int iconId;
    /**
     * Bit-packed state: the low byte is a state value where 1 means touchable, 0x100 is set while
     * a touch is held inside, 0x200 marks a pending click, 0x400 is the toggle read by isSelected,
     * 0x800 is set together with a click, and 0x1000 suppresses draw.
     */
    private int flags;
    private int interactive;
    /**
     * Scale passed to drawSpriteScaled while pressed; drawSprite uses 65536 when not pressed, so
     * 81920 draws 1.25 times larger and enlarge() lowers it to 69632, or 1.0625 times.
     */
    private int alpha;
    /**
     * Fades between 0 and 65536 in animate(); draw skips the element at 0, and some types derive
     * sprite alpha or slide position from it.
     */
    private int opacity;
    /**
     * Accumulates without bound; draw keeps only its low 16 bits, so it wraps every 65536 units.
     */
    private int angle;
    private int overlayId;
    private WrappedText content;
    private ClipRect tracker;
    private ScrollBar scrollHelper;
    private ScrollPhysics scrollAnimator;
    private int touchY;
    /**
     * Spring values for the two halves of type 11, at rest at 65536 and kicked by touches on the
     * upper or lower half.
     */
    private int spinX;
    private int spinVelX;
    private int spinY;
    private int spinVelY;
    private int downSoundId;
    private int upSoundId;
    private int value;
    /**
     * Index into ALPHABET for type 11, kept in 0..25 by wrapping in updateDrag.
     */
    private int letterIndex;
    private int iconIndex;
    private boolean pressed;

    private static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Only enabled elements start at full opacity; others start at 0 and fade in through animate()
     * once their state becomes 1.
     */
    public UiElement(int controlId, int controlType, int res, int initialFlags) {
        id = controlId;
        type = controlType;
        resourceId = res;
        defaultFont = 1;
        x = 0;
        y = 0;
        downSoundId = -1;
        upSoundId = -1;
        boolean isButton = (controlType == 4 || controlType == 13 || controlType == 1
                || controlType == 2 || controlType == 12 || controlType == 0
                || controlType == 9 || controlType == 11);
        if (isButton) {
            downSoundId = 27;
        }
        flags = initialFlags;
        alpha = 81920;
        if (isEnabled()) {
            opacity = 65536;
        }
        overlayId = -1;
        color = 0;

        // Types 3, 5 and 13 and setters such as setText, setLabel, setIcon or setLayout can later
        // replace the size chosen here, so the half extents are only a starting value.
        switch (controlType) {
            case 0:
            case 4:
            case 8:
                int spriteIdx = resourceId;
                halfWidth = FontTable.getSpriteWidth(spriteIdx) >> 1;
                halfHeight = FontTable.getSpriteHeight(spriteIdx) >> 1;
                break;
            case 1: {
                int textWidth = 0;
                if (resourceId >= 0) {
                    label = StringTable.getString(resourceId);
                    textWidth = BitmapFont.measureText(label, defaultFont);
                }
                halfWidth = AuthenticateTask.getWidth(textWidth) >> 1;
                halfHeight = FontTable.getSpriteHeight(149) >> 1;
                break;
            }
            case 2:
            case 12: {
                int textWidth = 0;
                if (resourceId >= 0) {
                    label = StringTable.getString(resourceId);
                    textWidth = BitmapFont.measureText(label, defaultFont);
                }
                halfWidth = AuthenticateTask.getPanelWidth(textWidth) >> 1;
                halfHeight = FontTable.getSpriteHeight(149) >> 1;
                break;
            }
            case 3:
                halfWidth = 0;
                halfHeight = 0;
                break;
            case 5:
                textAlign = 1;
                if (resourceId >= 0) {
                    setLabel(StringTable.getString(resourceId));
                }
                break;
            case 6:
                halfWidth = 339;
                halfHeight = BitmapFont.baselines[2] >> 1;
                break;
            case 7:
                halfWidth = FontTable.getSpriteWidth(181) >> 1;
                halfHeight = FontTable.getSpriteHeight(181) >> 1;
                break;
            case 9:
                int panelW = 199;
                halfWidth = panelW;
                int panelH = FontTable.getSpriteHeight(184);
                // Scales the sprite height by 304/512; for a 64-pixel sprite this gives 64 * 304
                // >> 9 = 38.
                halfHeight = panelH * 304 >> 9;
                if (resourceId >= 0) {
                    label = StringTable.getString(resourceId);
                }
                break;
            case 10:
                halfWidth = 25;
                halfHeight = 25;
                break;
            case 11:
                halfWidth = BitmapFont.measureText("W", 0) >> 1;
                halfHeight = FontTable.getSpriteHeight(187) + (BitmapFont.baselines[0] >> 1);
                // Starts both springs at rest so no bounce plays until a touch adds velocity.
                spinX = 65536;
                spinVelX = 0;
                spinY = 65536;
                spinVelY = 0;
                break;
            case 13:
                defaultFont = 1;
                label = StringTable.getString(resourceId);
                int lw = BitmapFont.measureText(label, 1);
                halfWidth = AuthenticateTask.getWidth(lw) >> 1;
                halfHeight = BitmapFont.baselines[0] >> 1;
                iconId = -1;
                break;
        }
    }

    public final void setIconIndex(int index) {
        iconIndex = index;
    }

    public final void setHighlighted(boolean highlighted) {
        if (highlighted) setFlags(1024);
        else clearFlags(1024);
    }

    /**
     * The flags are sampled before the click bit is cleared, so one call both reports and consumes
     * a click, and a second call returns false until another touch sets 0x200 again.
     */
    public final boolean consumeClick() {
        int f = flags;
        clearFlags(512);
        boolean result = (f & 0xFF) == 1;
        if (!result) return false;
        return (f & 0x200) != 0;
    }

    public final int getWidth() {
        return halfWidth << 1;
    }

    public final int getHeight() {
        return halfHeight << 1;
    }

    public final void setWidth(int w) {
        halfWidth = w >> 1;
    }

    public final void setHeight(int h) {
        halfHeight = h >> 1;
    }

    /**
     * The fade moves opacity by dt * 180 per call; with dt 16 that is 2880, so a full fade from 0
     * to 65536 takes about 23 calls.
     */
    public final void animate(int dt) {
        boolean enabled = isEnabled();
        if (!enabled) {
            if (opacity > 0) {
                opacity -= dt * 180;
                if (opacity < 0) opacity = 0;
            }
        } else if (opacity < 65536) {
            opacity += dt * 180;
            if (opacity > 65536) opacity = 65536;
        }

        switch (type) {
            case 3:
                if (content != null && scrollAnimator != null) {
                    scrollAnimator.step(dt);
                    int offset = scrollAnimator.getOffset();
                    content.setScrollOffset(offset);
                    scrollHelper.updatePosition(offset);
                    scrollHelper.fade(dt);
                }
                break;
            case 7:
                // Only the angle advances here; draw maps it to degrees, so 50 * dt units per call
                // turns a full circle every 65536 units.
                angle += 50 * dt;
                break;
            case 11:
                // Damped spring toward 65536: position moves by velocity, velocity gains 80/256 of
                // the remaining error and keeps 240/256 of itself. After a touch adds 4096, spinX
                // becomes 69632 and velocity goes 4096 to 2816 to 2640.
                spinX += spinVelX;
                spinVelX = spinVelX + ((65536 - spinX) * 80 >> 8);
                spinVelX = (spinVelX * 240) >> 8;
                spinY += spinVelY;
                spinVelY = spinVelY + ((65536 - spinY) * 80 >> 8);
                spinVelY = (spinVelY * 240) >> 8;
                break;
        }
    }

    public final void enlarge() {
        alpha = 69632;
    }

    public final void reset() {
        // Clears bits 0x100, 0x200 and 0x800, ending any press and dropping a pending click while
        // keeping the 0x400 toggle and the state byte.
        flags = flags & 0xFFFFF4FF;
        if (scrollAnimator != null) {
            scrollAnimator.resetPos();
            scrollHelper.resetFade();
        }
    }

    public final void draw(int parentX, int parentY) {
        // Hidden elements (bit 0x1000) and fully faded ones draw nothing, which lets every case
        // below assume some opacity.
        if ((flags & 0x1000) != 0 || opacity <= 0) return;

        switch (type) {
            case 0:
                if (opacity <= 0) break;
                int topY = -halfHeight;
                if (y > 270) topY = 540 + halfHeight;
                // Slides the sprite between an off-screen start (above the top, or below 540 when
                // y is past 270) and its resting y, with the TrigTable.sin argument moving from 90
                // toward 0 as opacity rises.
                int slideY = topY + (TrigTable.sin(90 - ((opacity * 90) >> 16)) * (y + parentY - topY) >> 16);
                // Bit 0x100, set while pressed, switches to the scaled draw so the sprite grows by
                // the alpha factor.
                if ((flags & 0x100) == 0)
                    FontTable.drawSprite(resourceId, x + parentX, slideY);
                else
                    FontTable.drawSpriteScaled(resourceId, x + parentX, slideY, alpha);
                break;

            case 1: {
                int cx = parentX + x;
                int cy = parentY + y;
                int tw = 0;
                if (label != null) tw = BitmapFont.measureText(label, 1);
                int th = BitmapFont.baselines[1];
                int contentWidth = halfWidth << 1;
                int barWidth = AuthenticateTask.columnOffset(contentWidth);
                boolean isEnabled = (flags & 0x100) != 0;
                AuthenticateTask.drawBarSegments(color, cx, cy - halfHeight, barWidth, isEnabled, true);
                Graphics.drawText(cx - (tw >> 1), cy - (th >> 1) + 0, label, 1);
                break;
            }

            case 2: {
                int cx = parentX + x;
                int cy = parentY + y;
                int tw = 0;
                if (label != null) tw = BitmapFont.measureText(label, 1);
                int th = BitmapFont.baselines[1];
                int panelWidth = (halfWidth << 1) - 140;
                boolean isEnabled = (flags & 0x100) != 0;
                boolean selected = isSelected();
                AuthenticateTask.drawButtonSegments(color, cx, cy - halfHeight, panelWidth, isEnabled, selected);
                Graphics.drawText(cx - (tw >> 1), cy - (th >> 1) + 0, label, 1);
                break;
            }

            case 3: {
                // Converts the centre position to the top-left corner, since the clip, the text
                // block and the scrollbar all take corner coordinates.
                int cx = x + parentX - halfWidth;
                int cy = y + parentY - halfHeight;
                // The clip must be set before drawing content and restored after, or lines
                // scrolled past the box would draw outside it; the scrollbar is drawn after
                // restoring, just right of the content.
                tracker.setClip(cx, cy, content.getWidth(), content.getHeight());
                content.draw(cx, cy);
                tracker.restoreClip();
                if (scrollHelper != null) {
                    scrollHelper.draw(cx + content.getWidth(), cy);
                }
                break;
            }

            case 4:
                drawSprite(parentX, parentY);
                break;

            case 5:
                if (label != null) {
                    int cx = parentX + x;
                    int cy = parentY + y;
                    Graphics.drawText(cx - halfWidth, cy - halfHeight, label, textAlign);
                }
                break;

            case 6:
                if (label != null && subtitle != null && subtext != null) {
                    int cx = parentX + x;
                    int cy = parentY + y;
                    cx -= halfWidth;
                    cy -= halfHeight;
                    Graphics.drawText(cx, cy, subtitle, 2);
                    cx += 71;
                    Graphics.drawText(cx, cy, label, 2);
                    // Right-aligns subtext so its right edge lands 71 + 491 + 115 = 677 pixels
                    // from the element's left edge, whatever its measured width.
                    Graphics.drawText(cx + 491 + (115 - BitmapFont.measureText(subtext, 2)),
                            cy, subtext, 2);
                }
                break;

            case 7: {
                int cx = parentX + x - halfWidth;
                int cy = parentY + y - halfHeight;
                // Maps opacity 0..65536 to a 0..255 alpha, 65536 giving 255.
                int a = opacity * 255 >> 16;
                int len = 360;
                int a2 = angle & 0xFFFF;
                // Keeps the low 16 bits of angle and scales them to 0..359, so an angle of 32768
                // draws at 180.
                int viewAngle = a2 * len >> 16;
                FontTable.drawSpriteRotated(181, cx, cy, viewAngle, a);
                break;
            }

            case 8:
                drawSprite(parentX, parentY);
                break;

            case 9: {
                int cx = parentX + x;
                int cy = parentY + y;
                int tw = 0;
                if (label != null) tw = BitmapFont.measureText(label, 2);
                int barW = halfWidth << 1;
                int barOffset = AuthenticateTask.columnOffset(barW);
                boolean enabled = (flags & 0x100) != 0;
                AuthenticateTask.drawBarSegments(color, cx, cy - (FontTable.getSpriteHeight(149) >> 1), barOffset, enabled, true);
                // The checkbox sprite sits 25 pixels in from the left edge, and the extra sprite
                // 185 is drawn only when bit iconIndex is set in Offsets.first.
                int leftX = cx - halfWidth + 25;
                FontTable.drawSprite(184, leftX, cy);
                int bit = 1 << iconIndex;
                bit = bit & Offsets.first;
                boolean hasBit = bit != 0;
                if (hasBit) {
                    FontTable.drawSprite(185, leftX, cy);
                }
                Graphics.drawText(cx - (tw >> 1), cy - (FontTable.getSpriteHeight(149) >> 1) + 9, label, 2);
                break;
            }

            case 11: {
                int cx = parentX + x;
                int cy = parentY + y;
                // letterIndex is kept in 0..25 by updateDrag, so charAt stays inside ALPHABET.
                String s = "" + ALPHABET.charAt(letterIndex);
                int tw = BitmapFont.measureText(s, 0);
                // The upper half scales with spinX and the lower half with spinY, so a touch on
                // one half bounces just that half.
                FontTable.drawSpriteScaled(187, cx, cy - halfHeight, spinX);
                FontTable.drawSpriteBlended(187, cx, cy + halfHeight, false, 180, 255, spinY);
                Graphics.drawText(cx - (tw >> 1), cy - (BitmapFont.baselines[0] >> 1), s, 0);
                break;
            }

            case 12: {
                int cx = parentX + x;
                int cy = parentY + y;
                int tw = 0;
                if (label != null) tw = BitmapFont.measureText(label, 1);
                int barH = FontTable.getSpriteHeight(170);
                int panelW = (halfWidth << 1) - 140;
                boolean selected = isSelected();
                AuthenticateTask.drawIndicator(cx, cy - (barH >> 1), panelW, selected);
                Graphics.drawText(cx - (tw >> 1), cy - (BitmapFont.baselines[1] >> 1) + 0, label, 1);
                break;
            }

            case 13: {
                int cx = parentX + x;
                int cy = parentY + y;
                int tw = 0;
                if (label != null) tw = BitmapFont.measureText(label, defaultFont);
                int th = BitmapFont.baselines[defaultFont];
                int contentWidth = halfWidth << 1;
                int barWidth = AuthenticateTask.columnOffset(contentWidth);
                boolean enabled = (flags & 0x100) != 0;
                AuthenticateTask.drawBarSegments(0, cx - halfWidth, cy - (FontTable.getSpriteHeight(149) >> 1), barWidth, enabled, false);
                int iconW = FontTable.getSpriteWidth(iconId);
                int totalW = contentWidth - iconW;
                // The icon's centre is placed half its width in from the right edge, so it sits
                // flush right; when pressed it is drawn scaled by alpha.
                if ((flags & 0x100) == 0) {
                    int iconX = cx + halfWidth - (iconW >> 1);
                    FontTable.drawSprite(iconId, iconX, cy);
                } else {
                    int iconX = cx + halfWidth - (iconW >> 1);
                    FontTable.drawSpriteScaled(iconId, iconX, cy, alpha);
                }
                int lx = cx - halfWidth;
                // Centres the label in the width left of the icon; with contentWidth 200, icon 40
                // and label 60 it starts 50 pixels from the left edge.
                int labelX = lx + ((totalW - tw) >> 1);
                Graphics.drawText(labelX, cy - (th >> 1), label, defaultFont);
                break;
            }
        }
    }

    /**
     * Shared by types 4 and 8; the optional overlay is drawn only while pressed, at the same scale
     * as the base sprite.
     */
    private void drawSprite(int parentX, int parentY) {
        int a = 65536;
        if ((flags & 0x100) != 0) a = alpha;
        FontTable.drawSpriteScaled(resourceId, x + parentX, y + parentY, a);
        if (overlayId >= 0 && (flags & 0x100) != 0) {
            FontTable.drawSpriteScaled(overlayId, x + parentX, y + parentY, a);
        }
    }

    /**
     * Hit-tests against x and y without any parent offset, so tx and ty must be in the same
     * coordinate space as setPosition uses. With halfWidth 50 and x 200, tx from 150 to 250 hits;
     * when multiButton doubles the box for button-like types, 100 to 300 hits.
     */
    private boolean updateDrag(int tx, int ty, boolean multiButton) {
        int flagByte = flags & 0xFF;
        // Only elements in state 1 react, and type 8 never takes touches.
        if (flagByte != 1 || type == 8) return false;

        int w = halfWidth;
        int h = halfHeight;
        if (multiButton && (type == 4 || type == 13 || type == 1
                || type == 2 || type == 12 || type == 0)) {
            w <<= 1;
            h <<= 1;
        }

        boolean inBounds = Math.abs(x - tx) <= w && Math.abs(y - ty) <= h;
        if (inBounds) {
            touchY = ty;
            if (content != null && scrollAnimator != null) {
                scrollAnimator.startDrag(ty);
                scrollHelper.resetFade();
            }
            pressed = true;
            // Sound, flag setting and letter stepping run only on the transition into the pressed
            // state, so repeated calls during a drag inside the box do not repeat them.
            if ((flags & 0x100) == 0) {
                // When interactive bit 1 is set the click bit 0x200 is raised at press time along
                // with 0x100; otherwise the click waits for touchUp.
                if ((interactive & 1) == 0) setFlags(256);
                else setFlags(768);
                if (downSoundId != -1) SfxPlayer.lookupSound(downSoundId);
                // A touch above centre steps the letter forward and bounces the upper half; below
                // centre steps back and bounces the lower half; exactly at centre does nothing.
                // Both directions wrap, so 25 forward becomes 0.
                if (type == 11) {
                    if (touchY < y) {
                        spinVelX += 4096;
                        ++letterIndex;
                        if (letterIndex >= ALPHABET.length()) {
                            letterIndex = 0;
                        }
                    } else if (touchY > y) {
                        spinVelY += 4096;
                        --letterIndex;
                        if (letterIndex < 0) {
                            letterIndex = ALPHABET.length() - 1;
                        }
                    }
                }
            }
        } else {
            pressed = false;
            clearFlags(256);
        }
        // Returns whether the element is now held, so leaving the box during a drag reports false
        // and clears 0x100.
        return (flags & 0x100) != 0;
    }

    private void setFlags(int bits) {
        if ((flags & bits) != bits) {
            flags |= bits;
        }
    }

    private void clearFlags(int bits) {
        if ((flags & bits) != 0) {
            flags = flags & ~bits;
        }
    }

    /**
     * Uses the normal-size hit box; only later drags test the doubled box.
     */
    public final boolean touchDown(int tx, int ty) {
        return updateDrag(tx, ty, false);
    }

    /**
     * Type 3 forwards the drag to the scroll physics while a press started inside it; other types
     * re-test with the doubled box only while still pressed, so dragging out cancels the press and
     * a later touchUp returns false.
     */
    public final boolean touchDrag(int tx, int ty) {
        int flagByte = flags & 0xFF;
        if (flagByte != 1 || type == 8) return false;

        switch (type) {
            case 3:
                if (pressed) {
                    if (scrollAnimator != null) {
                        scrollAnimator.dragTo(ty);
                        scrollHelper.resetFade();
                    }
                    return true;
                }
                break;
            default:
                if ((flags & 0x100) != 0) return updateDrag(tx, ty, true);
                break;
        }
        return false;
    }

    public final boolean touchUp(int tx, int ty) {
        int flagByte = flags & 0xFF;
        if (flagByte != 1 || type == 8) return false;
        // Only a touch that started inside (bit 0x100 still set) can finish as a click.
        if ((flags & 0x100) == 0) return false;

        clearFlags(256);
        pressed = false;
        if (scrollAnimator != null) {
            scrollAnimator.release();
        }

        // The release box is twice the half extents on each side, matching the drag tolerance, so
        // a finger may drift without losing the click.
        int w = halfWidth << 1;
        int h = halfHeight << 1;
        boolean inBounds = Math.abs(x - tx) <= w && Math.abs(y - ty) <= h;
        if (inBounds) {
            // Elements that already raised the click on press skip it here, so a touch produces
            // one click, not two.
            if ((interactive & 1) == 0) setFlags(2560);
            // Types 2 and 12 flip the selected bit on each completed tap, acting as toggles.
            if (type == 2 || type == 12) flags ^= 1024;
            if (upSoundId != -1) SfxPlayer.lookupSound(upSoundId);
            return true;
        }
        return false;
    }

    public final void setId(int newId) { id = newId; }
    public final int getId() { return id; }

    public final void setValue(int v) { value = v; }
    public final int getValue() { return value; }

    /**
     * Resizes like the constructor for types 1, 2 and 12, using the panel width for 2 and 12 and
     * the plain width otherwise; a null text gives the size for width 0.
     */
    public final void setText(String text) {
        label = text;
        int tw = 0;
        if (label != null) tw = BitmapFont.measureText(label, defaultFont);
        if (type == 2 || type == 12) {
            halfWidth = AuthenticateTask.getPanelWidth(tw) >> 1;
            halfHeight = FontTable.getSpriteHeight(149) >> 1;
        } else {
            halfWidth = AuthenticateTask.getWidth(tw) >> 1;
            halfHeight = FontTable.getSpriteHeight(149) >> 1;
        }
    }

    public final void setLabelRaw(String text) { label = text; }

    /**
     * textAlign is used as the font index for both measuring and drawing, so the half extents
     * match the drawn text; a null text leaves label and size unchanged.
     */
    public final void setLabel(String text) {
        if (text != null) {
            label = text;
            halfWidth = BitmapFont.measureText(label, textAlign) >> 1;
            halfHeight = BitmapFont.baselines[textAlign] >> 1;
        }
    }

    public final void setSubtext(String text) { subtext = text; }
    public final void setTitle(String text) { subtitle = text; }

    /**
     * Sizes the element to the given box, then adds a scroller only when the wrapped text is
     * taller than the box; its range is textHeight - height.
     */
    public final void setLayout(String text, int fontIdx, int width, int height, int padding, int f) {
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        content = new WrappedText(text, 1, width, height, 7, 2);
        tracker = new ClipRect();
        if (content.getTextHeight() > content.getHeight()) {
            scrollAnimator = new ScrollPhysics(content.getTextHeight() - content.getHeight());
            scrollHelper = new ScrollBar(false);
            scrollHelper.setLength(content.getTextHeight(), content.getHeight());
        } else {
            // Short text is centred vertically with a negative offset; with box height 200 and
            // text height 120, pos is -40 and the first line draws 40 pixels down.
            int pos = -(content.getHeight() - content.getTextHeight()) >> 1;
            content.setScrollOffset(pos);
        }
    }

    public final void setLayoutSize(int width, int height) {
        String text = StringTable.getString(resourceId);
        setLayout(text, 1, width, height, 7, 2);
    }

    /**
     * Widens the element to fit the label plus 1.5 times the icon width, then shifts the sum right
     * once; with icon width 40 the icon adds 60 before halving. The height grows to fit the icon
     * if the icon is taller than the font line.
     */
    public final void setIcon(int spriteId) {
        iconId = spriteId;
        int iconH = FontTable.getSpriteHeight(iconId);
        halfWidth = (FontTable.getSpriteWidth(iconId) * 384 >> 8) + AuthenticateTask.getWidth(BitmapFont.measureText(label, 1)) >> 1;
        halfHeight = BitmapFont.baselines[0] >> 1;
        if (halfHeight < iconH >> 1) halfHeight = iconH >> 1;
    }

    public final void setFontIndex(int fontIdx) {
        textAlign = fontIdx;
        setLabel(label);
    }

    public final void setState(int state) {
        // Keeps flag bits 0x100 through 0x8000 and replaces the low state byte.
        flags = flags & 0xff00 | state;
        // The test is true for every flags value, so each state change also runs reset.
        if ((flags & 0) == 0) reset();
    }

    /**
     * Gates the fade in animate and every touch handler.
     */
    public final boolean isEnabled() {
        return (flags & 0xFF) == 1;
    }

    public final void enable() { interactive = 1; }

    public final boolean isSelected() { return (flags & 0x400) != 0; }
    /**
     * Clears only the pressed bit; drawing is controlled by opacity and bit 0x1000, not by this.
     */
    public final void hide() { flags &= ~256; }

    public final int getType() { return type; }
    public final int getOffsetX() { return x; }
    public final int getOffsetY() { return y; }

    public final void setPosition(int px, int py) {
        x = px; y = py;
    }

    public final void setColor(int c) { color = c; }

    public final void resetSounds() { downSoundId = -1; upSoundId = -1; }
}
