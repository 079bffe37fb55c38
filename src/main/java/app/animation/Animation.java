package app.animation;

import app.audio.SoundManager;
import app.data.AngleTable;
import app.game2.MenuScene;
import app.render.Canvas;
import app.resource.DataTables;
import app.scene.BitFlags;

/**
 * A skeletal animation made of multiple {@link AnimationPart sprite parts},
 * driven by a list of timed keyframes. Each keyframe interpolates one part
 * property (position, rotation, scale, alpha, ...) — or mutates animation state
 * directly — across time. Parts are drawn in draw order.
 */
public final class Animation {

    /** The set of parts making up this animation. */
    private AnimationPart[] parts;

    /** Part indexes ordered by depth. */
    private short[] zOrder;
    
    /** Whether the animation loops. */
    private boolean looping;
    
    /** The tick offset the animation restarts from when looping. */
    private int loopStart;
    
    /** The elapsed time, advanced by every update. */
    private int ticks;
    
    /** The frame of the animation (ticks / 10) */
    private int frame;

    /**
     * The duration of the animation (in frames)
     */
    private int duration; 
    
    /**
     * The duration of the animation in ticks (duration * 10).
     */
    private int durationTicks;

    /**
     * The offset of the next keyframe to start in the keyframe list.
     */
    private int cursor;

    /**
     * Offsets of ranged keyframes that are still being interpolated; -1 marks
     * a free slot.
     */
    private short[] activeSlots;
    
    /**
     * The keyframe data, ordered by start frame. Instant keyframes take 3
     * values, ranged keyframes take 5.
     */
    private short[] keyframes;

    /**
     * Walks every instant image keyframe and releases its image through runEvents(true);
     * deactivate() runs the retain pass over the same keyframes.
     */
    public final void activate() {
        runEvents(true);
    }

    /**
     * dMs is in milliseconds and a frame is 10 ms, so a 20 ms step advances two frames. Returns
     * true once finished, and a finished animation ignores further updates.
     */
    public final boolean update(final int dMs) {
        if (frame >= duration) {
            return true;
        }
        ticks += dMs;
        frame = ticks / 10;
        // Wraps and keeps the overshoot. With duration 50, durationTicks is 500, so ticks 510 and
        // loopStart 100 replay 110 ms from the start.
        if (looping && frame >= duration) {            
            restart(loopStart + ticks - durationTicks);
            return false;
        }
        
        // Running keyframes are applied before new ones start. A slot is freed on the update that
        // reaches its end frame, after that final value has been applied.
        for (int i = 0; i < activeSlots.length; ++i) {
            if (activeSlots[i] >= 0) { // if it isn't deactivated yet
                interpolate(activeSlots[i]);
                // if the current time is over the keyframe end time
                if (frame >= keyframes[activeSlots[i] + 3]) { 
                    activeSlots[i] = -1;
                }
            }
        }
        
        // If the keyframe cursor is in the bounds, and the current time is
        // equal or over the next items in the cursor (frame start time)
        while (cursor < keyframes.length && frame >= keyframes[cursor + 1]) {
            // Ranged keyframes return true
            if (interpolate(cursor)) {
                // If the keyframe is still running: add it to the active list
                if (frame < keyframes[cursor + 3]) { 
                    // If no slot is free, the keyframe is applied this once and is not kept
                    // active.
                    for (int i = 0; i < activeSlots.length; ++i) {
                        if (activeSlots[i] == -1) {
                            activeSlots[i] = (short) cursor;
                            break;
                        }
                    }
                }
                cursor += 5; // Move to the next keyframe (5 values)
            } else {
                cursor += 3; // Instant keyframe (3 values)
            }
        }
        // drawOrder is rebuilt from zOrder: slot i gets the part at depth i. This runs
        // after the keyframes above, so z moves made this update are included.
        for (int i = 0; i < drawOrder.length; ++i) {
            drawOrder[i] = zOrder[i];
        }

        return frame >= duration;
    }

    public final boolean isFinished() {
        return frame >= duration;
    }

    /**
     * Header short: bits 8–15 hold the part index (0xFF is an animation event, 0xFE has no
     * target), bits 4–7 the easing (0xF means instant), bits 0–3 the property. Then come the start
     * frame and start value; ranged keyframes add an end frame and an end value. Returns true only
     * for ranged keyframes.
     */
    private boolean interpolate(final int keyframeOffset) {
        final int partIndex = (keyframes[keyframeOffset + 0] & (0xFF << 8)) >> 8;
        final int loopID = (keyframes[keyframeOffset + 0] & (0xF << 4)) >> 4;
        final int propID = (keyframes[keyframeOffset + 0] & (0xF << 0)) >> 0;
        if (loopID == 0xf) {
            if (partIndex == 0xFF) {
                applyEvent(propID, keyframes[keyframeOffset + 2]);
            } else if (partIndex != 0xFE) {
                // Property 7 moves the part dZ places in depth and shifts the parts in between.
                // Example: zOrder {0,1,2,3}, part 1, dZ +2 gives {0,2,3,1}. pDest must stay inside
                // the array, and a part that is not found is taken as depth 0.
                if (propID == 0x7) {
                    final short dZ = keyframes[keyframeOffset + 2];
                    int pCur = 0;
                    for (int i = 0; i < zOrder.length; i++) {
                        if (zOrder[i] == partIndex) {
                            pCur = i;
                            break;
                        }
                    }
                    final int pDest = pCur + dZ;
                    if (dZ < 0) {
                        for (int i = pCur; i > pDest; --i) {
                            zOrder[i] = zOrder[i - 1];
                        }
                    }
                    if (dZ > 0) {
                        for (int i = pCur; i < pDest; i++) {
                            zOrder[i] = zOrder[i + 1];
                        }
                    }
                    zOrder[pDest] = (short) partIndex;
                } else {
                    parts[partIndex].setProperty(propID, keyframes[keyframeOffset + 2]);
                }
            }
            // Instant keyframe: nothing to keep active
            return false;
        }
        // Elapsed and total frames of the range. A zero-length range skips the blend and applies
        // the end value.
        final int discreteCountInFrame = frame - keyframes[keyframeOffset + 1];
        final int totalDiscreteCountInSequence = keyframes[keyframeOffset + 3] - keyframes[keyframeOffset + 1];
        int val0 = keyframes[keyframeOffset + 2];
        int val1 = keyframes[keyframeOffset + 4];
        // Size, width and height are unsigned 16-bit values, so they blend over 0..65535 rather
        // than the signed range.
        if (propID == 0x3 || propID == 0x9 || propID == 0xa) {
            val0 &= 0xffff;
            val1 &= 0xffff;
        }
        // Past the end frame the end value is used as is. At or before the start frame, the start
        // value is used.
        if (discreteCountInFrame < totalDiscreteCountInSequence) {
            if (discreteCountInFrame <= 0) {
                val1 = val0;
            } else {
                switch (loopID) {
                    // Linear: going from 0 to 100, at 5 of 10 frames the value is 50.
                    case 0x0:
                        val1 = ((val1 - val0) * discreteCountInFrame / totalDiscreteCountInSequence) + val0;
                        break;
                    case 0x1:
                        // Cases 1–4 weight the change by AngleTable curves indexed in degrees.
                        // Each weight is taken over 65536 through the >> 16.
                        val1 = (((65536 - AngleTable.getSin(discreteCountInFrame * 90 / totalDiscreteCountInSequence)) * (val1 - val0) >> 16) + val0);
                        break;
                    case 0x2:
                        val1 = val0 + (AngleTable.getCos(discreteCountInFrame * 90 / totalDiscreteCountInSequence) * (val1 - val0) >> 16);
                        break;
                    case 0x3: {
                        final int dAngle = discreteCountInFrame * 180 / totalDiscreteCountInSequence;
                        if (dAngle < 90) {
                            val1 = val0 + (AngleTable.getCos(dAngle) / 2 * (val1 - val0) >> 16);
                        } else {
                            val1 = (((65536 - AngleTable.getCos(dAngle) / 2) * (val1 - val0) >> 16) + val0);
                        }

                        break;
                    }
                    case 0x4: {
                        val1 = (((32768 - AngleTable.getCos(discreteCountInFrame * 180 / totalDiscreteCountInSequence + 90) / 2) * (val1 - val0) >> 16) + val0);
                        break;
                    }
                    default:
                        // An unknown easing ID sets the value to -1.
                        val1 = -1;
                        break;
                }
            }
        }
        if (partIndex == 0xFF) {
            applyEvent(propID, val1);
        } else if (partIndex != 0xFE) {
            // The short cast wraps unsigned values above 32767. setProperty masks properties 3, 9
            // and 10 back with 0xffff.
            parts[partIndex].setProperty(propID, (short) val1);
        }
        return true;
    }

    /**
     * 65536 stands for 1.0 for alpha and both scales, so parts draw unchanged.
     */
    public final void draw(final int x, final int y) {
        for (int i = 0; i < drawOrder.length; i++) {
            parts[drawOrder[i]].draw(x, y, false, 0, 65536, 65536, 65536);
        }
    }

    public final void deactivate() {
        runEvents(false);
    }

    /**
     * Reads in this order: duration in frames, a flag byte (bit 0 means looping), part count, loop
     * start (only when looping), active slot count, keyframe count, then the keyframe shorts.
     */
    public static Animation load(final short id) {
        DataTables.open(id);
        final Animation animation = new Animation();
        animation.duration = DataTables.readShort();
        animation.durationTicks = animation.duration * 10;
        animation.looping = (DataTables.readByte() & 0x1) > 0;
        final int partCount = DataTables.readByte();
        animation.zOrder = new short[partCount];
        animation.drawOrder = new int[partCount];
        animation.parts = new AnimationPart[partCount];
        for (int i = 0; i < partCount; ++i) {
            animation.parts[i] = new AnimationPart();
            animation.zOrder[i] = (short) i;
        }
        if (animation.looping) {
            // The int is cut to a short first, then converted from frames to ms.
            animation.loopStart = (short) DataTables.readInt() * 10;
        }
        // The actual active (pending) keyframe slot array
        animation.activeSlots = new short[DataTables.readShort()];
        animation.keyframes = new short[DataTables.readShort()];
        for (int i = 0; i < animation.keyframes.length; ++i) {
            animation.keyframes[i] = DataTables.readShort();
        }
        animation.ticks = 0;
        animation.frame = 0;
        animation.cursor = 0; // The keyframe iterator
        for (int i = 0; i < animation.activeSlots.length; ++i) {
            animation.activeSlots[i] = -1;
        }
        // Load the sounds used by sound events
        int keyframeOffset = 0;
        while (keyframeOffset < animation.keyframes.length) {
            // Preloads the sound of each instant play-sound event (part 0xFF, property 0), the
            // event that applyEvent case 0 plays.
            if (((animation.keyframes[keyframeOffset + 0] & (0xF << 4)) >> 4) == 0xf) {
                if (((animation.keyframes[keyframeOffset + 0] & (0xFF << 8)) >> 8) == 0xFF && ((animation.keyframes[keyframeOffset + 0] & (0xF << 0)) >> 0) == 0x0) {
                    SoundManager.loadSound(animation.keyframes[keyframeOffset + 2]);
                }
                keyframeOffset += 3;
            } else {
                keyframeOffset += 5;
            }
        }
        // Applies the frame-0 keyframes. Duration must be positive, because restart takes ms %
        // durationTicks.
        animation.restart(0);
        return animation;
    }
    
    /**
     * Visits instant image keyframes (property 0) on real parts. With start set it releases each
     * image, otherwise it retains it. The 3/5 stride depends on each header, so one malformed
     * keyframe shifts the whole walk.
     */
    private void runEvents(final boolean start) {
        int i = 0;
        while (i < keyframes.length) {
            if (((keyframes[i + 0] & (0xF << 4)) >> 4) == 0xf) {
                if (((keyframes[i + 0] & (0xF << 0)) >> 0) == 0x0) {
                    final int partIdx = (keyframes[i + 0] & (0xFF << 8)) >> 8;
                    if (partIdx != 0xFF && partIdx != 0xfe) {
                        if (start) {
                            Canvas.releaseImage(keyframes[i + 2]);
                        } else {
                            Canvas.retainImage(keyframes[i + 2]);
                        }
                    }
                }
                i += 3;
            } else {
                i += 5;
            }
        }
    }
    
    /**
     * 0 plays a sound, but only while flag 0x1 is set. 1 stops a sound and 3 goes to the menu
     * music. Other IDs are ignored.
     */
    private static void applyEvent(final int paramID, final int value) {
        switch (paramID) {
            case 0x0:
                if (BitFlags.isFlagSet(0x1)) {
                    SoundManager.playIfEnabled(value);
                }
                break;
            case 0x1:
                SoundManager.stopAllOf(value);
                break;
            case 0x3:
                MenuScene.setMusicVolume(value);
                break;
        }
    }

    private int[] drawOrder;

    /**
     * Resets parts, depth order, cursor and slots, then replays ms milliseconds. The modulo keeps
     * the replay under one loop, so update cannot wrap back into restart.
     */
    public final void restart(final int ms) {
        /* Reset all animation states */
        ticks = 0;
        frame = 0;
        cursor = 0;
        for (int i = 0; i < parts.length; ++i) {
            parts[i].reset();
            zOrder[i] = (short) i;
        }
        for (int i = 0; i < activeSlots.length; ++i) {
            activeSlots[i] = -1;
        }
        update(ms % durationTicks);
    }

    /**
     * value scales both axes and leaves alpha unchanged.
     */
    public final void drawScaled(final int x, final int y, final int value) {
        for (int i = 0; i < drawOrder.length; i++) {
            parts[drawOrder[i]].draw(x, y, false, 0, 65536, value, value);
        }
    }

    /**
     * value0 scales alpha and value1 scales both axes. Alpha only changes when value0 is below
     * 65536.
     */
    public final void drawScaledXY(final int x, final int y, final int value0,
            final int value1) {
        for (int i = 0; i < drawOrder.length; i++) {
            parts[drawOrder[i]].draw(x, y, false, 0, value0, value1, value1);
        }
    }
}
