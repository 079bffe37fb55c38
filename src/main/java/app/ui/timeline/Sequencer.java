/*
 * Plays a keyframed timeline read from a record through BitStream, where a flat short array of
 * commands drives the Channel layers, their draw order, and global effect and menu events. Each
 * command's first word packs the target (bits 8-15: 255 for global dispatch, 254 for nothing), the
 * type (bits 4-7: 15 for an immediate 3-word command, otherwise an easing type for a 5-word
 * animation) and the property (bits 0-3). advance moves time forward, applies commands as their
 * start time passes and re-evaluates running animations from activeSlots on each step. seek
 * rebuilds state by replaying from zero, and start and stop load and unload the images the
 * timeline names.
 */
package app.ui.timeline;

import app.audio.Effects;
import app.graphics.FixedMath;
import app.io.BitStream;
import app.locale2.TrigTables;
import app.scene2.MenuScene;
import app.ui.scroll.FlagRegister;

public final class Sequencer {
    /**
     * Elapsed time in ticks; position is ticks/10, in the same units as command times and length.
     */
    private int ticks;
    private int position;
    /**
     * Immediate commands are [header, time, value]; animations are [header, startTime, startValue,
     * endTime, endValue].
     */
    private short[] commands;
    private int length;
    private int loopStart;
    private boolean loop;
    private int ticksPerFrame;
    private Channel[] channels;
    private short[] order;
    private int[] activeChannels;
    /**
     * Command offsets of animations still running, with -1 marking a free slot.
     */
    private short[] activeSlots;
    private int cursor;

    public static Sequencer load(short recordIndex) {
        BitStream.openRecord(recordIndex);
        Sequencer seq = new Sequencer();
        seq.length = BitStream.readShort();
        seq.ticksPerFrame = seq.length * 10;
        seq.loop = (BitStream.readByte() & 1) > 0;
        int channelCount = BitStream.readByte();
        seq.order = new short[channelCount];
        seq.activeChannels = new int[channelCount];
        seq.channels = new Channel[channelCount];
        
        for (int i = 0; i < channelCount; i++) {
            seq.channels[i] = new Channel();
            seq.order[i] = (short) i;
        }
        
        if (seq.loop) {
            // The cast applies before the multiply, so only the low 16 bits of the int are kept
            // and then scaled to ticks.
            seq.loopStart = (short) BitStream.readInt() * 10;
        }
        
        seq.activeSlots = new short[BitStream.readShort()];
        seq.commands = new short[BitStream.readShort()];
        
        for (int i = 0; i < seq.commands.length; i++) {
            seq.commands[i] = BitStream.readShort();
        }
        
        seq.ticks = 0;
        seq.position = 0;
        seq.cursor = 0;
        
        for (int i = 0; i < seq.activeSlots.length; i++) {
            seq.activeSlots[i] = -1;
        }
        
        int cmdIdx = 0;
        while (cmdIdx < seq.commands.length) {
            // Walks the stream by command size to preload each effect that global property 0
            // commands will play.
            if (((seq.commands[0 + cmdIdx] & 0xf0) >> 4) == 15) {
                // immediate command
                if (((seq.commands[0 + cmdIdx] & 0xff00) >> 8) == 255 && ((seq.commands[0 + cmdIdx] & 15) >> 0) == 0) {
                    Effects.preload((int) seq.commands[2 + cmdIdx]);
                }
                cmdIdx += 3;
            } else {
                // animation command
                cmdIdx += 5;
            }
        }
        
        seq.seek(0);
        return seq;
    }

    private void apply(boolean enable) {
        int cmdIdx = 0;
        while (cmdIdx < commands.length) {
            // Immediate property 0 on a channel sets that channel's image id, so those ids are the
            // images loaded or unloaded.
            if (((commands[0 + cmdIdx] & 0xf0) >> 4) == 15) {
                if (((commands[0 + cmdIdx] & 15) >> 0) == 0) {
                    int target = (commands[0 + cmdIdx] & 0xff00) >> 8;
                    if (target != 255 && target != 254) {
                        if (enable) {
                            FixedMath.load(commands[2 + cmdIdx]);
                        } else {
                            FixedMath.unload(commands[2 + cmdIdx]);
                        }
                    }
                }
                cmdIdx += 3;
            } else {
                cmdIdx += 5;
            }
        }
    }

    private static void dispatch(int cmd, int param) {
        switch (cmd) {
            // Plays only while flag 1 of FlagRegister is set; cases 1 and 3 always run, and other
            // codes do nothing.
            case 0:
                if (FlagRegister.isFlagSet(1)) {
                    Effects.play(param);
                }
                break;
            case 1:
                Effects.trigger(param);
                break;
            case 3:
                MenuScene.forwardEvent(param);
                break;
        }
    }

    /**
     * Applies one command at the given offset and returns true for a 5-word animation or false for
     * a 3-word immediate command, so callers know how far to step.
     */
    private boolean processCommand(int cmdOffset) {
        int target = (commands[0 + cmdOffset] & 0xff00) >> 8;
        int type = (commands[0 + cmdOffset] & 0xf0) >> 4;
        int property = (commands[0 + cmdOffset] & 15) >> 0;
        boolean isAnimation;
        
        if (type == 15) {
            // immediate command
            if (target == 255) {
                dispatch(property, commands[2 + cmdOffset]);
            } else if (target != 254) {
                if (property == 7) {
                    // layer reorder
                    int offset = commands[2 + cmdOffset];
                    int srcIdx = 0;
                    
                    while (srcIdx < order.length) {
                        if (order[srcIdx] == target) {
                            break;
                        }
                        srcIdx++;
                    }
                    // A target missing from the order is treated as found at index 0.
                    if (srcIdx >= order.length) {
                        srcIdx = 0;
                    }
                    
                    // Entries between the two slots shift by one and the target lands at destIdx:
                    // order [0,1,2,3] with target 3 and offset -2 becomes [0,3,1,2].
                    int destIdx = srcIdx + offset;
                    
                    if (offset < 0) {
                        for (int i = srcIdx; i > destIdx; i--) {
                            order[i] = order[i - 1];
                        }
                    }
                    if (offset > 0) {
                        for (int i = srcIdx; i < destIdx; i++) {
                            order[i] = order[i + 1];
                        }
                    }
                    order[destIdx] = (short) target;
                } else {
                    channels[target].setAttribute(property, commands[2 + cmdOffset]);
                }
            }
            isAnimation = false;
        } else {
            // animation command
            int elapsed = this.position - commands[1 + cmdOffset];
            int duration = commands[3 + cmdOffset] - commands[1 + cmdOffset];
            int start = commands[2 + cmdOffset];
            int end = commands[4 + cmdOffset];
            
            // Scale properties are unsigned, matching Channel.setAttribute.
            if (property == 3 || property == 9 || property == 10) {
                start &= 0xffff;
                end &= 0xffff;
            }
            
            // Once elapsed reaches duration the end value is applied unchanged; at or before the
            // start, the start value is applied.
            if (elapsed < duration) {
                if (elapsed <= 0) {
                    end = start;
                } else {
                    switch (type) {
                        case 0: // linear
                            // For example, start 0, end 100 and elapsed 5 of 20 give 25.
                            end = start + (end - start) * elapsed / duration;
                            break;
                        case 1: // ease in
                            // Eased curves turn the elapsed fraction into degrees and treat table
                            // values on a 65536 scale as 1.0.
                            end = start + ((65536 - TrigTables.sin(90 * elapsed / duration)) * (end - start) >> 16);
                            break;
                        case 2: // ease out
                            end = start + (TrigTables.cos(90 * elapsed / duration) * (end - start) >> 16);
                            break;
                        case 3: // ease in-out
                            if (180 * elapsed / duration < 90) {
                                end = start + (TrigTables.cos(180 * elapsed / duration) / 2 * (end - start) >> 16);
                            } else {
                                end = start + ((65536 - TrigTables.cos(180 * elapsed / duration) / 2) * (end - start) >> 16);
                            }
                            break;
                        case 4: // smooth
                            end = start + ((32768 - TrigTables.cos(180 * elapsed / duration + 90) / 2) * (end - start) >> 16);
                            break;
                        default:
                            // Unknown easing types yield -1 while the animation runs.
                            end = -1;
                            break;
                    }
                }
            }
            
            if (target == 255) {
                dispatch(property, end);
            } else if (target != 254) {
                channels[target].setAttribute(property, (short) end);
            }
            isAnimation = true;
        }
        return isAnimation;
    }

    /**
     * Draws every channel in draw order at the base point, with no extra scaling or fading.
     */
    public final void moveAll(int x, int y) {
        for (int i = 0; i < activeChannels.length; i++) {
            channels[activeChannels[i]].draw(x, y, false, 0, 65536, 65536, 65536);
        }
    }

    public final void scaleAll(int x, int y, int scale) {
        for (int i = 0; i < activeChannels.length; i++) {
            channels[activeChannels[i]].draw(x, y, false, 0, 65536, scale, scale);
        }
    }
    
        public final void scaleAllXY(int x, int y, int scaleX, int scaleY) {
        for (int i = 0; i < activeChannels.length; i++) {
            channels[activeChannels[i]].draw(x, y, false, 0, scaleX, scaleY, scaleY);
        }
    }

    public final boolean isFinished() {
        return position >= length;
    }

    public final boolean advance(int dt) {
        // Once finished, further calls change nothing and report true.
        if (position >= length) {
            return true;
        } else {
            ticks += dt;
            // Integer division rounds down, so position moves only every 10 ticks.
            position = ticks / 10;
            
            if (loop && position >= length) {
                // Wraps to the loop point by rebuilding state: with length 100 (ticksPerFrame
                // 1000), loopStart 0 and ticks 1005, seek(5) replays 5 ticks.
                seek(loopStart + ticks - ticksPerFrame);
                return false;
            } else {
                // Running animations are updated before new commands are taken, so one started
                // below is not applied twice in this step; a slot frees once position passes its
                // end time.
                for (int i = 0; i < activeSlots.length; i++) {
                    if (activeSlots[i] >= 0) {
                        processCommand(activeSlots[i]);
                        if (position >= commands[3 + activeSlots[i]]) {
                            activeSlots[i] = -1;
                        }
                    }
                }
                
                // Stops at the first command whose start time is still in the future, which relies
                // on the commands being in start-time order.
                while (cursor < commands.length && position >= commands[1 + cursor]) {
                    if (processCommand(cursor)) {
                        if (position < commands[3 + cursor]) {
                            // If every slot is taken, the animation is applied once now but not
                            // tracked further.
                            for (int i = 0; i < activeSlots.length; i++) {
                                if (activeSlots[i] == -1) {
                                    activeSlots[i] = (short) cursor;
                                    break;
                                }
                            }
                        }
                        cursor += 5;
                    } else {
                        cursor += 3;
                    }
                }
                
                // Snapshots the draw order used by the draw methods.
                for (int i = 0; i < activeChannels.length; i++) {
                    activeChannels[i] = order[i];
                }
                
                // True once the end is reached, which happens only without looping.
                return position >= length;
            }
        }
    }

    public final void start() {
        // Loads each image the timeline names; stop unloads them.
        apply(true);
    }

    public final void seek(int newTicks) {
        ticks = 0;
        position = 0;
        cursor = 0;
        
        for (int i = 0; i < channels.length; i++) {
            channels[i].reset();
            order[i] = (short) i;
        }
        
        for (int i = 0; i < activeSlots.length; i++) {
            activeSlots[i] = -1;
        }
        
        // A single advance applies every command up to the target time at once, evaluating
        // animations at that time; the modulo keeps the target within one loop period.
        advance(newTicks % ticksPerFrame);
    }

    public final void stop() {
        apply(false);
    }
}
