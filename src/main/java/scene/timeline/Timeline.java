package scene.timeline;

import app.data.DataCodec;
import app.game.level.MenuScene;
import app.graphics.FontTable;
import app.sound2.SoundEngine;
import app.sound3.BitFlags;
import app.tables.TrigTable;

/**
 * A keyframed animation track. A flat command stream sets and tweens the properties of a pool of {@link Sprite}s over
 * time. The track is ticked with {@link #advance}, drawn in draw order, rewound with {@link #reset} and may loop.
 */
public final class Timeline {
    /**
     * Command stream. Each row starts with a header word: target in the high byte, opcode in bits 4-7, property in
     * bits 0-3. Opcode 0xF rows are immediate writes of 3 words (header, frame, value); all other rows are tweens of
     * 5 words (header, start frame, start value, end frame, end value) whose opcode selects the easing curve.
     */
    private short[] commands;
    private Sprite[] sprites;          // animated sprite pool (by slot index)
    private short[] spriteOrder;       // draw order: spriteOrder[i] = sprite index drawn at screen slot i
    private int[] spriteSlot;          // inverse map: spriteSlot[spriteIndex] = current draw slot
    private boolean looping;
    private int endFrame;              // timeline length in frames
    private int loopLength;            // time the track restarts at when it loops (10 units/frame)
    private int loopOffset;            // animation-time span of one pass (endFrame*10)
    private int elapsedTime;           // accumulated animation time
    private int frame;                 // current frame = elapsedTime/10
    private int cursor;                // next command row to run
    private short[] activeSlots;       // row indices of tweens still running (-1 = free)

	/**
     * Loads one animation: reads its header (end frame, loop flag, sprite count and, when looping, the loop restart
     * time), creates that many sprites with identity draw order, allocates the tween queue and reads the command
     * stream, preloading every sound played by a global sound command. Finally rewinds the track to time 0.
     */
    public static Timeline create(short id) {
    	DataCodec.open(id);
        Timeline tl = new Timeline();
        int i;
        tl.endFrame = DataCodec.readShort();
        // One frame is 10 time units, so endFrame 120 gives 1200.
        tl.loopOffset = tl.endFrame * 10;
        tl.looping = (DataCodec.readByte() & 1) > 0;
        i = DataCodec.readByte();
        tl.spriteOrder = new short[i];
        tl.spriteSlot = new int[i];
        tl.sprites = new Sprite[i];
        for (i = 0; i < tl.sprites.length; i++) {
            tl.sprites[i] = new Sprite();
            tl.spriteOrder[i] = (short) i;
        }
        if (tl.looping) {
            // The cast applies to the value read, not to the product. It is cut to a signed 16-bit
            // value first and then scaled to time units, so a stored 50 restarts at time 500
            // (frame 50).
            tl.loopLength = (short) DataCodec.readInt() * 10;
        }
        int qLen = DataCodec.readShort();
        tl.activeSlots = new short[qLen];
        int cLen = DataCodec.readShort();
        tl.commands = new short[cLen];
        for (i = 0; i < cLen; ) {
            tl.commands[i] = DataCodec.readShort();
            i += 1;
        }
        tl.elapsedTime = 0;
        tl.frame = 0;
        tl.cursor = 0;
        for (i = 0; i < tl.activeSlots.length; i++) {
            tl.activeSlots[i] = -1;
        }
        i = 0;
        // Rows are walked by their own length: 3 words for opcode 0xF, 5 otherwise. The stream
        // must end exactly on a row boundary, or the header check reads past the array.
        while (i < tl.commands.length) {
            if (((tl.commands[i + 0] & 0xF0) >> 4) == 0xF) {
                // Property 0 on the global target plays a sound in handleGlobal, so that sound is
                // loaded here before any tick can trigger it.
                if (((tl.commands[i + 0] & 0xFF00) >> 8) == 0xFF && ((tl.commands[i + 0] & 0xF) >> 0) == 0) {
                    SoundEngine.loadSound(tl.commands[i + 2]);
                }
                i += 3;
            } else {
                i += 5;
            }
        }
        // Rewinding runs every row due at frame 0, so frame-0 writes are in place before the first
        // advance. reset takes the remainder by loopOffset, so endFrame must be non-zero.
        tl.reset(0);
        return tl;
    }

    /**
     * Walks the immediate commands that set a sprite's image (property 0 on a sprite target) and releases
     * ({@code release} true) or acquires each referenced image.
     */
    private void dispatch(boolean release) {
        int addr = 0;
        while (addr < commands.length) {
            if (((commands[addr + 0] & 0xF0) >> 4) == 0xF) {
                if (((commands[addr + 0] & 0xF) >> 0) == 0) {
                	int op = (commands[addr + 0] & 0xFF00) >> 8;
                    // Targets 0xFF and 0xFE are not sprites. For them property 0 means a sound or
                    // nothing, not an image.
                    if (op != 0xFF && op != 0xFE) {
                        if (release) {
                            FontTable.releaseImage(commands[addr + 2]);
                        } else {
                            FontTable.acquireImage(commands[addr + 2]);
                        }
                    }
                }
                addr += 3;
            } else {
                addr += 5;
            }
        }
    }

	/**
     * Applies a command aimed at the global target (0xFF): property 0 plays a sound while flag 1 is set, 1 stops a
     * sound group, 3 forwards the value to the menu panel. Other properties do nothing.
     */
	private static void handleGlobal(int property, int value) {
        switch (property) {
            case 0:
            	if (BitFlags.isFlagSet(1)) {
            		SoundEngine.playSound(value);
				}
                break;
            case 1:
            	SoundEngine.stopSoundGroup(value);
                break;
            case 3:
            	MenuScene.setPanelAlpha(value);
                break;
            default:
                break;
        }
    }

    /**
     * Applies the command row at {@code i}. Immediate rows write their value at once (property 7 on a sprite moves it
     * in the draw order); tween rows write the value eased between start and end for the current frame. Target 0xFF
     * is the global target, target 0xFE is ignored. Returns true for tween rows (5 words), false for immediate rows
     * (3 words).
     */
    private boolean processCommand(int i) {
        int target = (commands[i + 0] & 0xFF00) >> 8;
        int opcode = (commands[i + 0] & 0xF0) >> 4;
        int param = (commands[i + 0] & 0xF) >> 0;
        boolean tween = false;
        if (opcode == 0xF) {
            if (target == 0xFF) {
                handleGlobal(param, commands[i + 2]);
                tween = false;
            } else if (target == 254) {
                tween = false;
            } else if (param == 7) {
                // move the sprite up or down the draw order by the given number of slots
                int level = (commands[i + 2]);
                // If the target is not in the order, it is treated as sitting in slot 0. The
                // destination slot must stay inside the array. Example: order [0,1,2,3] with
                // target 1 and level +2 shifts slots 1-2 down by one and gives [0,2,3,1].
                int srcSlot = 0;
                int s = 0;
                while (s < spriteOrder.length) {
                    if (spriteOrder[s] == target) {
                        srcSlot = s;
                        break;
                    }
                    s += 1;
                }
                int dst = srcSlot + level;
                if (level < 0) {
                    int k = srcSlot;
                    while (k > dst) {
                        spriteOrder[k] = spriteOrder[k - 1];
                        k -= 1;
                    }
                } else {
                    int k = srcSlot;
                    while (k < dst) {
                        spriteOrder[k] = spriteOrder[k + 1];
                        k += 1;
                    }
                }
                spriteOrder[dst] = (short) target;
                tween = false;
            } else {
                sprites[target].setProperty(param, commands[i + 2]);
                tween = false;
            }
        } else {
            int elapsed = frame - commands[i + 1];
            int duration = commands[i + 3] - commands[i + 1];
            int start = commands[i + 2];
            int end = commands[i + 4];
            // Sizes (properties 3, 9, 10) are unsigned 16-bit values. Without the mask, a size
            // above 32767 would read as negative and the tween would run the wrong way.
            if (param == 3 || param == 9 || param == 10) {
                start = start & 0xFFFF;
                end = end & 0xFFFF;
            }
            int fn = opcode;
            // Once elapsed reaches duration, the end value is written unchanged, so every tween
            // lands exactly on its end value. At or before the start frame, the start value is
            // used. The curves read TrigTable as fixed point with 65536 = 1 and angles in degrees.
            // Linear example: start 0, end 100, duration 10, elapsed 3 gives 30.
            if (elapsed < duration) {
                // 0 linear, 1 ease-in, 2 ease-out, 3 and 4 ease-in-out
                end = ((elapsed <= 0 ? start : (
                          fn == 0 ? (start + ((end - start) * elapsed) / duration) :
                          fn == 1 ? (start + (((65536 - TrigTable.cos((elapsed * 90) / duration)) * (end - start)) >> 16)) :
                          fn == 2 ? (start + ((TrigTable.sin((elapsed * 90) / duration) * (end - start)) >> 16)) :
                          fn == 3 ? (elapsed * 180 / duration < 90 ? (start + (((TrigTable.sin((elapsed * 180) / duration) / 2) * (end - start)) >> 16)) : (start + (((65536 - TrigTable.sin((elapsed * 180) / duration) / 2) * (end - start)) >> 16))) :
                          fn == 4 ? (start + (((32768 - TrigTable.sin((elapsed * 180) / duration + 90) / 2) * (end - start)) >> 16)) :
                          -1)));
            }
            if (target == 0xFF) {
                handleGlobal(param, end);
                tween = true;
            } else if (target == 254) {
                tween = true;
            } else {
                // Sizes above 32767 become negative shorts here. Sprite.setProperty masks them
                // back to 0..65535.
                sprites[target].setProperty(param, (short) end);
                tween = true;
            }
        }
        return tween;
    }

	/** Draws every sprite in draw order at (x,y) with full alpha and no scaling. */
	public final void draw(int x, int y) {
        int z = 0;
        while (z < spriteSlot.length) {
            sprites[spriteOrder[z]].draw(x, y, false, 0, 65536, 65536, 65536);
            z += 1;
        }
    }

    /** Draws every sprite in draw order at (x,y) with a uniform scale. */
	public final void drawScaled(int x, int y, int scale) {
        int z = 0;
        while (z < spriteSlot.length) {
            sprites[spriteOrder[z]].draw(x, y, false, 0, 65536, scale, scale);
            z += 1;
        }
    }

    /** Draws every sprite in draw order at (x,y) with an alpha factor and a uniform scale. */
	public final void drawTransformed(int x, int y, int alpha, int scale) {
        int z = 0;
        while (z < spriteSlot.length) {
            sprites[spriteOrder[z]].draw(x, y, false, 0, alpha, scale, scale);
            z += 1;
        }
    }

    /** True once the animation has run past its end frame. */
    public final boolean isFinished() {
        return frame >= endFrame;
    }

    /**
     * Advances the animation by {@code dt} (10 time units per frame). Already-finished tracks return true. A looping
     * track that reaches its end is rewound to the loop restart time plus the overshoot. Otherwise running tweens are
     * re-evaluated and freed once past their end frame, due command rows are run (tweens that are still running get
     * queued), and the draw order map is refreshed. Returns true once the end frame is reached.
     */
    public final boolean advance(int dt) {
        boolean over = false;
        // A finished non-looping track is frozen: time no longer moves, and every call returns
        // true.
        if (frame >= endFrame) {
            over = true;
        } else {
            elapsedTime += dt;
            frame = elapsedTime / 10;
            // Wrapping carries the overshoot. With endFrame 100 (loopOffset 1000) and elapsedTime
            // 1015, the track restarts at loopLength + 15, and reset replays every row up to that
            // time.
            if (looping && frame >= endFrame) {
                reset(loopLength + (elapsedTime - loopOffset));
                over = false;
            } else {
                // Queued tweens run before new rows, so a row queued in this tick is not evaluated
                // twice. A tween is freed only after its write at or past its end frame, so its
                // end value sticks.
                int e = 0;
                while (e < activeSlots.length) {
                    if (activeSlots[e] >= 0) {
                        processCommand(activeSlots[e]);
                        if (frame >= commands[activeSlots[e] + 3]) {
                            activeSlots[e] = -1;
                        }
                    }
                    e += 1;
                }
                // Rows must be sorted by word 1 (write frame or tween start frame), because the
                // cursor stops at the first row not yet due.
                while (cursor < commands.length) {
                    if (frame < commands[cursor + 1]) break;
                    if (processCommand(cursor)) {
                        // A tween whose end frame has already passed got its end value above and
                        // needs no slot.
                        if (frame < commands[cursor + 3]) {
                            int s = 0;
                            // When every slot is taken, the row is not queued and receives no
                            // further updates.
                            while (s < activeSlots.length) {
                                if (activeSlots[s] == -1) {
                                    activeSlots[s] = (short) (cursor);
                                    break;
                                }
                                s += 1;
                            }
                        }
                        cursor += 5;
                    } else {
                        cursor += 3;
                    }
                }
                // The inverse map is rebuilt only here, after every draw-order move of this
                // advance.
                int k = 0;
                while (k < spriteSlot.length) {
                    spriteSlot[spriteOrder[k]] = (k);
                    k += 1;
                }
                over = frame >= endFrame;
            }
        }
        return over;
    }

    /** Releases the images set by the track's sprite image commands. */
    public final void runStartEvents() {
        dispatch(true);
    }

    /** Acquires the images set by the track's sprite image commands. */
    public final void runEndEvents() {
        dispatch(false);
    }

    /**
     * Rewinds the animation to time 0, resetting timing, cursor, sprites, draw order and tween queue, then advances
     * it by {@code offset} modulo the length of one pass.
     */
    public final void reset(int offset) {
        int e = 0;
        elapsedTime = 0;
        frame = 0;
        cursor = 0;
        int z = 0;
        while (z < sprites.length) {
            sprites[z].reset();
            spriteOrder[z] = (short) (z);
            z += 1;
        }
        while (e < activeSlots.length) {
            activeSlots[e] = -1;
            e += 1;
        }
        // A single advance replays every row due up to the offset, so sprites end in the state of
        // that time. The offset is reduced to one pass: 2150 with loopOffset 1000 gives 150.
        advance(offset % loopOffset);
    }
}
