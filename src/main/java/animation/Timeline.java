/*
 * Plays a keyframed animation from packed data: parse builds the tracks and a flat command array,
 * and advance walks that array in time order. It applies instant commands once and re-evaluates
 * eased tweens on every step until they end. Track commands go to Track.setProperty, while track
 * id 255 goes to dispatch. Time runs in 10 ms units (elapsedMs / 10), and seek rebuilds all state
 * by resetting every track and replaying from zero.
 */
package animation;

import app.game.scene.LevelScreen;
import app.graphics.texture.TextureManager;
import app.data.DataReader;
import app.locale.SineTable;
import app.net.Network;
import app.sound.Flags;

public final class Timeline {
	private Track[] tracks;
	/**
	 * Command indices of tweens still running, with -1 marking a free slot; the data sets its
	 * size, and a tween that starts when no slot is free is applied once and never eased again.
	 */
	private short[] activeTweens;
	/**
	 * Instant commands are [word, start, value] and tweens are [word, start, startValue, end,
	 * endValue], with times in 10 ms units; they must be ordered by start time, because the cursor
	 * stops at the first command not yet due.
	 */
	private short[] commands;
	private int elapsedMs;
	private int time;
	private int cursor;
	private int duration;
	private int durationMs;
	private short[] trackOrder;
	private int[] drawOrder;
	private boolean looping;
	private int loopStartMs;

	public static Timeline parse(short offset) {
		DataReader.open(offset);
		Timeline timeline = new Timeline();
		timeline.duration = DataReader.readShort();
		timeline.durationMs = timeline.duration * 10;
		timeline.looping = (DataReader.readUnsignedByte() & 1) > 0;
		int trackCount = DataReader.readUnsignedByte();
		timeline.trackOrder = new short[trackCount];
		timeline.drawOrder = new int[trackCount];
		timeline.tracks = new Track[trackCount];

		for (int i = 0; i < trackCount; ++i) {
			timeline.tracks[i] = new Track();
			timeline.trackOrder[i] = (short) i;
		}

		if (timeline.looping) {
			timeline.loopStartMs = (short) DataReader.readByte() * 10;
		}

		timeline.activeTweens = new short[DataReader.readShort()];
		timeline.commands = new short[DataReader.readShort()];

		for (int i = 0; i < timeline.commands.length; ++i) {
			timeline.commands[i] = DataReader.readShort();
		}

		timeline.elapsedMs = timeline.time = timeline.cursor = 0;

		for (int i = 0; i < timeline.activeTweens.length; ++i) {
			timeline.activeTweens[i] = -1;
		}

		// Instant commands (easing 15) take 3 words, tweens take 5
		int i = 0;

		// Pre-scan loads the sound for each global (255) property-0 command, which are the ones
		// dispatch passes to playSound.
		while (i < timeline.commands.length) {
			if (((timeline.commands[i + 0] & 240) >> 4) == 15) {
				if (((timeline.commands[i + 0] & 0xff00) >> 8) == 255 && ((timeline.commands[i + 0] & 15) >> 0) == 0) {
					Network.loadSound(timeline.commands[i + 2]);
				}

				i += 3;
			} else {
				i += 5;
			}
		}

		// seek(0) resets everything and applies the commands due at time 0, so a new timeline
		// already holds its first frame.
		timeline.seek(0);
		return timeline;
	}

	/**
	 * Visits each instant property-0 command aimed at a real track, meaning each texture the
	 * timeline assigns, and unloads those textures when isForward and loads them otherwise.
	 */
	private void fireEvents(boolean isForward) {
		int i = 0;

		while (i < commands.length) {
			if (((commands[i + 0] & 240) >> 4) == 15) {
				if (((commands[i + 0] & 15) >> 0) == 0) {
					int j = (commands[i + 0] & 0xff00) >> 8;
					if (j != 255 && j != 254) {
						if (isForward) {
							TextureManager.unloadTexture(commands[i + 2]);
						} else {
							TextureManager.loadTexture(commands[i + 2]);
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
	 * Unknown types are ignored. Type 0 plays only while flag 1 is set.
	 */
	private static void dispatch(int type, int value) {
		switch (type) {
			case 0:
				if (Flags.isFlagSet(1)) Network.playSound(value);
				break;
			case 1:
				Network.stopAllInstances(value);
				break;
			case 3:
				LevelScreen.updateHud(value);
		}

	}

	// Command word: bits 8-15 target track (255 = global, 254 = none), bits 4-7 easing (15 = instant), bits 0-3 property
	private boolean executeCommand(int index) {
		boolean hasTween = false;
		int trackId = (commands[index + 0] & 0xff00) >> 8;
		int easing = (commands[index + 0] & 240) >> 4;
		int property = (commands[index + 0] & 15) >> 0;
		if (easing == 15) {
			if (trackId == 255) {
				dispatch(property, commands[index + 2]);
			} else if (trackId != 254) {
				if (property == 7) {
					// Moves the track within the order list by the given offset
					short shift = commands[index + 2];

					int oldPos = 0;
					while (oldPos < trackOrder.length && trackOrder[oldPos] != trackId) {
						++oldPos;
					}

					if (oldPos >= trackOrder.length) {
						oldPos = 0;
					}

					// Example: order [0,1,2,3], track 2 and shift -2 give oldPos 2 and newPos 0;
					// the loop moves 1 and 0 up a slot, giving [2,0,1,3]. The data must keep
					// newPos inside the list, and a track that is not found is taken as slot 0.
					int newPos = oldPos + shift;
					if (shift < 0) {
						for (int pos = oldPos; pos > newPos; --pos) {
							trackOrder[pos] = trackOrder[pos - 1];
						}
					}

					if (shift > 0) {
						for (int pos = oldPos; pos < newPos; ++pos) {
							trackOrder[pos] = trackOrder[pos + 1];
						}
					}

					trackOrder[newPos] = (short) trackId;
				} else {
					tracks[trackId].setProperty(property, commands[index + 2]);
				}
			}
		} else {
			hasTween = true;
			// Example: start 100, end 150 and time 125 give timeInEvent 25 of duration 50, which
			// linear easing turns into the midpoint between the two values.
			int timeInEvent = time - commands[index + 1];
			int duration = commands[index + 3] - commands[index + 1];
			int start = commands[index + 2];
			int end = commands[index + 4];
			if (property == 3 || property == 9 || property == 10) {
				start &= 0xffff;
				end &= 0xffff;
			}

			// Once timeInEvent reaches duration, end keeps its raw value, so a finished tween
			// lands exactly on its target.
			if (timeInEvent < duration) {
				if (timeInEvent <= 0) {
					end = start;
				} else {
					switch (easing) {
						case 0:
							end = (end - start) * timeInEvent / duration + start;
							break;
						case 1:
							// These curves index SineTable in degrees, 0 to 90 over the tween (0
							// to 180 in cases 3 and 4), and shift the product right by 16, so
							// table values act as fractions of 65536.
							end = ((65536 - SineTable.sin((timeInEvent * 90) / duration)) * (end - start) >> 16) + start;
							break;
						case 2:
							end = (SineTable.cos((timeInEvent * 90) / duration) * (end - start) >> 16) + start;
							break;
						case 3:
							int easeInSinAngle = (timeInEvent * 180) / duration;
							if (easeInSinAngle < 90) {
								end = ((SineTable.cos(easeInSinAngle) / 2) * (end - start) >> 16) + start;
							} else {
								end = (((65536 - SineTable.cos(easeInSinAngle) / 2) * (end - start)) >> 16) + start;
							}
							break;
						case 4:
							int easeOutSinAngle = (timeInEvent * 180) / duration + 90;
							end = ((32768 - SineTable.cos(easeOutSinAngle) / 2) * (end - start) >> 16) + start;
							break;
						default:
							end = -1;
							break;
					}
				}
			}

			if (trackId == 255) {
				dispatch(property, end);
			} else if (trackId != 254) {
				tracks[trackId].setProperty(property, (short) end);
			}
		}

		return hasTween;
	}

	public final void draw(int x, int y) {
		for (int i = 0; i < drawOrder.length; ++i) {
			tracks[drawOrder[i]].draw(x, y, false, 0, 65536, 65536, 65536);
		}

	}

	public final void drawScaled(int x, int y, int scale) {
		for (int i = 0; i < drawOrder.length; ++i) {
			tracks[drawOrder[i]].draw(x, y, false, 0, 65536, scale, scale);
		}

	}

	public final void drawScaledXY(int x, int y, int alpha, int scale) {
		for (int i = 0; i < drawOrder.length; ++i) {
			tracks[drawOrder[i]].draw(x, y, false, 0, alpha, scale, scale);
		}

	}

	public final boolean isFinished() {
		return time >= duration;
	}

	public final boolean advance(int deltaMs) {
		boolean finished;
		if (time >= duration) {
			finished = true;
		} else {
			elapsedMs += deltaMs;
			time = elapsedMs / 10;
			if (looping && time >= duration) {
				// On wrap, the timeline replays from loopStartMs plus the overshoot; durationMs
				// 2000, loopStartMs 500 and elapsedMs 2030 seek to 530 ms.
				seek(loopStartMs + elapsedMs - durationMs);
				finished = false;
			} else {
				for (int i = 0; i < activeTweens.length; ++i) {
					if (activeTweens[i] >= 0) {
						executeCommand(activeTweens[i]);
						if (time >= commands[activeTweens[i] + 3]) {
							activeTweens[i] = -1;
						}
					}
				}

				// A due tween that has not yet ended takes the first free slot, so later steps
				// keep easing it.
				while (cursor < commands.length && time >= commands[cursor + 1]) {
					if (executeCommand(cursor)) {
						if (time < commands[cursor + 3]) {
							for (int i = 0; i < activeTweens.length; ++i) {
								if (activeTweens[i] == -1) {
									activeTweens[i] = (short) cursor;
									break;
								}
							}
						}

						cursor += 5;
					} else {
						cursor += 3;
					}
				}

				// drawOrder copies trackOrder: slot i draws the track at depth i.
				for (int i = 0; i < drawOrder.length; ++i) {
					this.drawOrder[i] = this.trackOrder[i];
				}

				finished = time >= duration;
			}
		}

		return finished;
	}

	public final void fireForward() {
		fireEvents(true);
	}

	public final void seek(int elapsedMs) {
		// The requested time is wrapped by durationMs before replaying, so larger values land
		// inside one cycle.
		this.elapsedMs = time = cursor = 0;

		int i;
		for (i = 0; i < tracks.length; ++i) {
			tracks[i].reset();
			trackOrder[i] = (short) i;
		}

		for (i = 0; i < activeTweens.length; ++i) {
			activeTweens[i] = -1;
		}

		advance(elapsedMs % durationMs);
	}

	public final void fireBackward() {
		fireEvents(false);
	}
}
