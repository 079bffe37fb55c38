/*
 * Plays a keyframed animation read from packed data. load parses a header and a flat short array
 * of event records, seeks to the start and returns the timeline. Each advance converts
 * milliseconds to timeline units, replays running tweens, and applies newly reached records to
 * Sprite properties, the draw order or global commands; it then copies that order for drawing.
 * seek rewinds by resetting every sprite and replaying from zero, which is also how looping wraps.
 * dispatchForward and dispatchReverse walk the instant records and enable or disable the renderer
 * layers they name.
 */
package app.timeline;

import app.data.DataReader;
import app.graphics.SpriteRenderer;
import app.play.MenuScene;
import app.social.flow.BitFlags;
import app.storage.Saves;
import app.util.TrigTables;

public final class Timeline {
	
	/**
	 * length is in timeline units; tickLength is the same span in milliseconds, at ten per unit.
	 */
	private int length;
	private int tickLength;
	/**
	 * Equals elapsed divided by 10; elapsed holds the milliseconds since the last seek.
	 */
	private int time;
	private int elapsed;
	
	private Sprite[] sprites;
	private int[] drawOrder;
	private short[] spriteOrder;
	
	/**
	 * Flat record list. The first short holds the target in its high byte, the easing in bits 4 to
	 * 7 and the property in bits 0 to 3, and the second holds the start time. Easing 15 marks a
	 * three-short instant record whose third short is the value. Other records have five shorts:
	 * start value, end time and end value.
	 */
	private short[] keyframes;
	/**
	 * Indexes of tween records still in progress, or -1 for a free slot; the data sets how many
	 * slots exist.
	 */
	private short[] activeSlots;
	/**
	 * Index of the next unreached record. The walk in advance stops at the first future start
	 * time, so records must be sorted by start time.
	 */
	private int cursor;
	
	private boolean looping;
	private int loopStart;
	
	public static Timeline load(short location) {
		DataReader.seek(location);
		Timeline timeline = new Timeline();
		timeline.length = DataReader.readShort();
		timeline.tickLength = timeline.length * 10;
		
		int loopFlag = DataReader.readUnsignedByte();
		timeline.looping = (loopFlag & 0x01) > 0;
		
		int spriteCount = DataReader.readUnsignedByte();
		timeline.spriteOrder = new short[spriteCount];
		timeline.drawOrder = new int[spriteCount];
		timeline.sprites = new Sprite[spriteCount];
		
		for (int i = 0; i < spriteCount; i++) {
			timeline.sprites[i] = new Sprite();
			timeline.spriteOrder[i] = (short)i;
		}
		
		if (timeline.looping) {
			// The loop start is read in units and stored in milliseconds.
			timeline.loopStart = (short)DataReader.readByte() * 10;
		}
		
		timeline.activeSlots = new short[DataReader.readShort()];
		timeline.keyframes = new short[DataReader.readShort()];
		
		for (int i = 0; i < timeline.keyframes.length; i++) {
			timeline.keyframes[i] = DataReader.readShort();
		}
		
		timeline.elapsed = 0;
		timeline.time = 0;
		timeline.cursor = 0;
		
		for (int i = 0; i < timeline.activeSlots.length; i++) {
			timeline.activeSlots[i] = -1;
		}
		
		// Load-time pass: each instant record with property 0 aimed at target 255 reports its
		// value to Saves.
		for (int i = 0; i < timeline.keyframes.length; ) {
			int type = (timeline.keyframes[i + 0] & 0xF0) >> 4;
			if (type == 15) {
				int cmd = (timeline.keyframes[i + 0] & 0xFF00) >> 8;
				int action = (timeline.keyframes[i + 0] & 0x000F) >> 0;
				if (cmd == 255 && action == 0) {
					Saves.recordEvent(timeline.keyframes[i + 2]);
				}
				i += 3;
			} else {
				i += 5;
			}
		}
		
		timeline.seek(0);
		return timeline;
	}

	private void dispatchEvents(boolean forward) {
		for (int i = 0; i < this.keyframes.length; ) {
			int type = (this.keyframes[i + 0] & 0xF0) >> 4;
			if (type == 15) {
				int action = (this.keyframes[i + 0] & 0x000F) >> 0;
				if (action == 0) {
					int cmd = (this.keyframes[i + 0] & 0xFF00) >> 8;
					// Only records aimed at a sprite, not at 255 or 254, name layers here.
					if (cmd != 255 && cmd != 254) {
						if (forward) {
							SpriteRenderer.enableLayer(this.keyframes[i + 2]);
						} else {
							SpriteRenderer.disableLayer(this.keyframes[i + 2]);
						}
					}
				}
				i += 3;
			} else {
				i += 5;
			}
		}
	}
	
	public final void draw(int x, int y) {
		for (int i = 0; i < this.drawOrder.length; i++) {
			this.sprites[this.drawOrder[i]].draw(x, y, false, 0, 65536, 65536, 65536);
		}
	}
	
	public final void drawScaled(int x, int y, int factor) {
		for (int i = 0; i < this.drawOrder.length; i++) {
			this.sprites[this.drawOrder[i]].draw(x, y, false, 0, 65536, factor, factor);
		}
	}
	
	public final void drawStretched(int x, int y, int h, int v) {
		for (int i = 0; i < this.drawOrder.length; i++) {
			this.sprites[this.drawOrder[i]].draw(x, y, false, 0, h, v, v);
		}
	}
	
	public final boolean isFinished() {
		// A looping timeline wraps inside advance before time can stay at length, so it never
		// reports finished.
		return this.time >= this.length;
	}
	
	public final boolean advance(int deltaTime) {
		if (this.time >= this.length) {
			return true;
		} else {
			this.elapsed += deltaTime;
			// For example, 1020 ms elapsed gives time 102.
			this.time = this.elapsed / 10;
			if (this.looping && this.time >= this.length) {
				// Carries the overshoot over the wrap. With length 100 (tickLength 1000) and 1020
				// ms elapsed, the timeline seeks to loopStart plus 20 ms.
				this.seek(this.loopStart + this.elapsed - this.tickLength);
				return false;
			} else {
				int i;
				for (i = 0; i < this.activeSlots.length; i++) {
					// Each running tween is reapplied at the new time. Its slot is freed after it
					// applies its final value at or past its end time.
					if (this.activeSlots[i] >= 0) {
						this.processEvent(this.activeSlots[i]);
						if (this.time >= this.keyframes[this.activeSlots[i] + 3]) {
							this.activeSlots[i] = -1;
						}
					}
				}
				while (this.cursor < this.keyframes.length && this.time >= this.keyframes[this.cursor + 1]) {
					if (this.processEvent(this.cursor)) {
						// A tween that is still running takes the first free slot; with none free,
						// it is applied only this once. processEvent's return value tells whether
						// the record is 5 or 3 shorts long.
						if (this.time < this.keyframes[this.cursor + 3]) {
							for (i = 0; i < this.activeSlots.length; i++) {
								if (this.activeSlots[i] == -1) {
									this.activeSlots[i] = (short)this.cursor;
									break;
								}
							}
						}
						this.cursor += 5;
					} else {
						this.cursor += 3;
					}
				}
				// drawOrder copies spriteOrder: it maps each position to the sprite index
				// drawn there.
				for (i = 0; i < this.drawOrder.length; i++) {
					this.drawOrder[i] = this.spriteOrder[i];
				}
				return this.time >= this.length;
			}
		}
	}
	
	public final void dispatchForward() {
		this.dispatchEvents(true);
	}
	
	public final void seek(int position) {
		this.elapsed = 0;
		this.time = 0;
		this.cursor = 0;
		for (int i = 0; i < this.sprites.length; i++) {
			this.sprites[i].reset();
			this.spriteOrder[i] = (short)i;
		}
		for (int i = 0; i < this.activeSlots.length; i++) {
			this.activeSlots[i] = -1;
		}
		// tickLength must be non-zero: a length of 0 makes this modulo throw ArithmeticException,
		// including on the seek(0) in load.
		this.advance(position % this.tickLength);
	}
	
	public final void dispatchReverse() {
		this.dispatchEvents(false);
	}

	private boolean processEvent(int index) {
		int target = (this.keyframes[index + 0] & 0xFF00) >> 8;
		int easing = (this.keyframes[index + 0] & 0x00F0) >> 4;
		int property = (this.keyframes[index + 0] & 0x000F) >> 0;
		int value = this.keyframes[index + 2];
		if (easing == 15) { 
			if (target == 255) {
				executeCommand(property, value);
			} else if (target != 254) {
				// Depth moves the target through spriteOrder by value positions and shifts the
				// entries in between. For example, order [0,1,2,3] with target 1 and value 2
				// becomes [0,2,3,1], so sprite 1 is drawn last. cur plus value must stay inside
				// the array.
				if (property == 7) { // depth
					int cur;
					for (cur = 0; cur < this.spriteOrder.length; cur++) {
						if (this.spriteOrder[cur] == target) {
							break;
						}
					}
					// a sprite missing from the order moves from the front
					if (cur >= this.spriteOrder.length) {
						cur = 0;
					}
					int nex = cur + value;
					if (value < 0) {
						for (int tmp = cur; tmp > nex; tmp--) {
							this.spriteOrder[tmp] = this.spriteOrder[tmp - 1];
						}
					}
					if (value > 0) {
						for (int tmp = cur; tmp < nex; tmp++) {
							this.spriteOrder[tmp] = this.spriteOrder[tmp + 1];
						}
					}
					this.spriteOrder[nex] = (short)target;
				} else {
					// target must be below the sprite count.
					this.sprites[target].setProperty(property, this.keyframes[index + 2]);
				}
			}
			return false;
		} else {
			int passedTime = this.time - this.keyframes[index + 1];
			int totalTime = this.keyframes[index + 3] - this.keyframes[index + 1];
			int initial = this.keyframes[index + 2];
			int end = this.keyframes[index + 4];
			if (property == 3 || property == 9 || property == 10) {
				initial = initial & 65535;
				end = end & 65535;
			}
			int progress = initial;
			// When the end time equals the start time, passedTime can only be below totalTime if
			// it is negative, so no division by zero occurs.
			if (passedTime < totalTime) {
				if (passedTime <= 0) {
					progress = initial;
				} else {
					switch (easing) {
					case 0: // linear
						// For example, 0 to 100 over 20 units with 5 units passed gives 25.
						progress = initial + ((end - initial) * passedTime / totalTime);
						break;
					case 1:
						// The easings turn the elapsed share into a degree angle: 0 to 90 for
						// easings 1 and 2, 0 to 180 for 3, and 90 to 270 for 4. The value span is
						// multiplied by the table result and shifted right 16 bits.
						progress = initial + ((end - initial) * (65536 - TrigTables.sin(90 * passedTime / totalTime)) >> 16);
						break;
					case 2:
						progress = initial + ((end - initial) * TrigTables.cos(90 * passedTime / totalTime) >> 16);
						break;
					case 3:
						int fraction = 180 * passedTime / totalTime;
						if (fraction < 90) {
							progress = initial + ((end - initial) * (TrigTables.cos(fraction) / 2) >> 16);
						} else {
							progress = initial + ((end - initial) * (65536 - (TrigTables.cos(fraction) / 2)) >> 16);
						}
						break;
					case 4:
						progress = initial + ((end - initial) * (32768 - (TrigTables.cos(180 * passedTime / totalTime + 90) / 2)) >> 16);
						break;
					default:
						// Easings from 5 to 14 produce -1.
						progress = -1;
						break;
					}
				}
			} else {
				progress = end;
			}
			if (target == 255) {
				// Command targets receive the full int, while sprite targets get it cut to a
				// short.
				executeCommand(property, progress);
			} else if (target != 254) {
				this.sprites[target].setProperty(property, (short)progress);
			}
			return true;
		}
	}

	private static void executeCommand(int command, int parameter) {
		// Command 0 sets sound only while flag 1 is set, 1 sets music, and 3 goes to
		// MenuScene.tickMenu; any other command is ignored.
		switch (command) {
		case 0:
			if (BitFlags.isSet(1)) {
				Saves.setSound(parameter);
			}
			break;
		case 1:
			Saves.setMusic(parameter);
			break;
		case 3:
			MenuScene.tickMenu(parameter);
			break;
		default:
			break;
		}
	}

}
