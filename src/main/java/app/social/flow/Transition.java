package app.social.flow;

import app.graphics.SpriteRenderer;
import app.network.social.ReportScoreAction;

/**
 * Runs one static screen transition at a time. startTransition records the mode, direction, speed
 * and delay. tick counts down the delay, then moves progress (0 to 65536) down for direction 1 or
 * up for direction 2, and stops at the end. draw paints according to mode, using progress as the
 * strength; mode 0 ends on the first tick after the delay.
 */
public final class Transition {

	private static int mode;
	private static int direction;
	private static int speed;
	private static int progress;
	private static int delay;
	private static boolean running;

	public static void reset() {
		progress = 0;
		mode = 0;
		running = false;
		SpriteRenderer.writeAux(194, 3);
	}

	public static void tick(int ticks) {
		if (running) {
			if (delay > 0) {
				// Each tick uses 20 of the delay, so a delay of 100 waits five ticks.
				delay -= 20;
			} else {
				switch (mode) {
					case 0 :
						direction = 0;
						running = false;
						break;
					case 1 :
					case 2 :
					case 3 :
						switch (direction) {
							case 1 :
								// With speed 16, progress changes by 320 per tick, so a full sweep
								// takes 205 ticks.
								progress -= speed * 20;
								if (progress <= 0) {
									progress = 0;
									running = false;
								}
								break;
							case 2 :
								progress += speed * 20;
								if (progress >= 65536) {
									progress = 65536;
									running = false;
								}
						}
				}
			}
		}
	}

	public static boolean startTransition(int mode, int direction, int speed, int delay) {
		boolean started = false;
		// A request made while a transition is running is ignored.
		if (!running) {
			Transition.mode = mode;
			Transition.direction = direction;
			Transition.speed = speed;
			Transition.delay = delay;
			running = true;
			switch (Transition.direction) {
				case 1 :
					if (isFullyShown()) {
						progress = 65536;
					}
					break;
				case 2 :
					// Any partial progress restarts from 0; a screen that is already full stays
					// full, so the next tick finishes at once.
					if (!isFullyShown()) {
						progress = 0;
					}
			}
		}
		return started;
	}

	public static int getMode() {
		return mode;
	}

	public static boolean isRunning() {
		return running;
	}

	public static boolean isFullyShown() {
		return progress == 65536;
	}

	public static void setFullyShown() {
		progress = 65536;
	}

	public static void draw() {
		if (progress > 0) {
			int w;
			switch (mode) {
				case 1 :
					// Alpha scales with progress; 32768 gives 255 × 32768 >> 16 = 127.
					ReportScoreAction.fillBackground(255 * progress >> 16);
					break;
				case 2 :
					ReportScoreAction.drawFullScreen(255 * progress >> 16);
					break;
				case 3 :
					// The scale shrinks from 131072 (twice size) at progress 0 to 1 at full
					// progress.
					int scale = (int) ((long) (65536 - progress) * 131071 >> 16) + 1;
					SpriteRenderer.configureLayer(
							196,
							640,
							376,
							false,
							0,
							255,
							scale);
					w = SpriteRenderer.read(196) * scale >> 16;
					int h = SpriteRenderer.readAux(196) * scale >> 16;
					int x;
					int y;
					// Fill the screen area left uncovered by the scaled sprite
					if (w < 1280) {
						// Each side bar is half the uncovered width; w = 1000 gives 140-pixel bars
						// at x 0 and x 1140.
						x = (1280 - w + 1) >> 1;
						y = (752 - h >> 1);
						ReportScoreAction.drawSprite(0, y, x, h);
						ReportScoreAction.drawSprite((w + 1280) >> 1, y, x, h);
					}
					if (h < 752) {
						y = (752 - h + 1) >> 1;
						ReportScoreAction.drawSprite(0, 0, 1280, y);
						ReportScoreAction.drawSprite(0, (h + 752) >> 1, 1280, y);
					}
			}
		}
	}
}
