/*
 * Shows queued text banners one at a time from a fixed ring of sixteen reusable instances. enqueue
 * fills the slot at writeIndex and advances it. updateAll animates only the slot at readIndex
 * through slide-in, hold and slide-out, spawning particles while it holds, and moves readIndex on
 * once that slot goes idle. drawAll renders that same slot and then the shared particle batch.
 * initPool must run before any other call, because the static pool and batch start out null.
 */
package app.social.flow;

import app.effects2.ParticlePool;
import app.graphics.SpriteRenderer;
import app.network.social.ReportScoreAction;
import app.ui.widget2.TextLayout;
import app.util.LcgRandom;
import app.util.TrigTables;

public final class BannerQueue {
	/**
	 * Phase 0 means the slot is free; isBusy, the enqueue check and the readIndex advance all
	 * depend on it.
	 */
	private int phase = 0;
	private int timer = 0;
	private TextLayout image = null;
	private boolean visible;
	private int kind;
	private int centerX;
	private int baseY;
	private int yOffset;
	private int framesLeft;
	private int scrollX;
	private int scrollStep;
	private int iconId;
	private static int poolSize;
	private static BannerQueue[] pool;
	private static int writeIndex;
	private static int readIndex;
	private static ParticlePool batch;
	private BannerQueue() {}
	private boolean isBusy() {
		return phase != 0;
	}
	public static void initPool() {
		poolSize = 16;
		pool = new BannerQueue[poolSize];
		writeIndex = 0;
		readIndex = 0;
		batch = new ParticlePool(64);
		batch.setBounds(770048 << 6);
		SpriteRenderer.writeAux(193, 1);
		for (int i = 0; i < poolSize; i++)
			pool[i] = new BannerQueue();
	}
	public static void updateAll(int elapsed) {
		if (readIndex != writeIndex) {
			BannerQueue banner = pool[readIndex];
			// Only enqueue sets visible, so this block runs once per banner, on its first update.
			if (banner.visible) {
				banner.visible = false;
				if (banner.iconId >= 0)
					Camera.release(banner.iconId);
			}
			// Phases: 1 slide in, 2 hold, 3 slide out
			switch (banner.phase) {
				case 1 :
					// yOffset runs from 0 to 65536; at 2600 per update it is clamped after 26
					// updates (25 × 2600 = 65000, 26 × 2600 = 67600).
					banner.yOffset += 2600;
					if (banner.yOffset >= 65536) {
						banner.yOffset = 65536;
						banner.phase = 2;
					}
					break;
				case 2 :
					boolean moved = false;
					if (banner.framesLeft > 0) {
						moved = true;
						banner.framesLeft--;
					}
					// The timer starts at 5000, so it reaches 0 after 250 updates and goes
					// negative on update 251, which starts the slide-out; framesLeft does not
					// shorten the hold.
					banner.timer -= 20;
					if (banner.timer < 0) {
						banner.timer = 0;
						banner.phase = 3;
					}
					// Particles spawn only for kind 2, and only during the first 40 hold updates,
					// while framesLeft counts down from 40.
					if (banner.kind == 2 && moved) {
						int viewW = SpriteRenderer.read(182);
						int viewH = SpriteRenderer.read(193);
						int x = banner.centerX - (viewH >> 1) + (viewW * 96 >> 8);
						// The sine and cosine of scrollX, scaled by viewW, place each particle
						// around x; scrollX grows by scrollStep, so with a step of 9 the 40 spawns
						// use angles 0 through 351.
						int dx = (int) (((long) TrigTables.sin(banner.scrollX) * viewW << 15) / 65536L);
						int dy = (int) (((long) TrigTables.cos(banner.scrollX) * viewW << 15) / 65536L);
						int xBase = (int) (((long) x << 32) / 65536L);
						batch.spawn(
								6,
								1000,
								dx + xBase,
								7340032 + dy,
								0,
								0,
								65536,
								-128,
								65536,
								144,
								LcgRandom.nextShort(),
								LcgRandom.nextShort() - 32768 >> 8);
						banner.scrollX += banner.scrollStep;
					}
					break;
				case 3 :
					banner.yOffset -= 2600;
					if (banner.yOffset <= 0) {
						banner.yOffset = 0;
						banner.phase = 0;
					}
			}
			// readIndex moves only when the head slot is back at phase 0, so banners play strictly
			// in enqueue order, and the index wraps to 0 at poolSize.
			if (!pool[readIndex].isBusy()) {
				readIndex++;
				if (readIndex >= poolSize)
					readIndex = 0;
			}
		}
		// The batch advances on every call, so particles keep animating after the queue empties.
		batch.advance(20);
	}
	public static boolean enqueue(String text) {
		boolean result;
		// One slot always stays empty, because a write is refused when the next write position
		// would equal readIndex, so at most 15 banners wait; a write is also refused while the
		// slot is still animating.
		if (!pool[writeIndex].isBusy() && (writeIndex + 1) % poolSize != readIndex) {
			BannerQueue banner = pool[writeIndex++];
			int viewW = SpriteRenderer.read(182);
			banner.image = new TextLayout(text, 2, 532 - (viewW * 232 >> 8), 67, 0, 2);
			banner.framesLeft = 40;
			banner.scrollX = 0;
			// 360 / 40 = 9 angle units per spawned particle.
			banner.scrollStep = 360 / banner.framesLeft;
			banner.visible = true;
			banner.kind = 2;
			banner.phase = 1;
			banner.timer = 5000;
			banner.iconId = 22;
			banner.centerX = 640;
			banner.baseY = 0;
			if (writeIndex >= poolSize)
				writeIndex = 0;
			result = true;
		} else
			result = false;
		return result;
	}
	public static void drawAll() {
		boolean pendingMessage = writeIndex != readIndex ? true : false;
		if (pendingMessage) {
			// Only the head of the queue is drawn; the other queued banners wait unseen.
			BannerQueue banner = pool[readIndex];
			if (banner.isBusy() && banner.image != null) {
				int base;
				switch (banner.kind) {
					case 0 :
						base = -(banner.image.getTextHeight() + SpriteRenderer.readAux(138));
						break;
					case 1 :
						base = -SpriteRenderer.readAux(193);
						break;
					case 2 :
						base = -(SpriteRenderer.readAux(193) * 384 >> 8);
						break;
					default :
						base = 0;
				}
				// base is the banner's off-screen start (zero or negative); the eased weight is
				// the sine of an angle that falls from 90 to 0 as yOffset rises from 0 to 65536.
				int y = base
						+ (TrigTables.sin(90 - (banner.yOffset * 90 >> 16)) * (0 - base) >> 16)
						+ 0;
				int w = banner.image.getWidth();
				switch (banner.kind) {
					case 0 :
						int c = banner.centerX;
						int textH = banner.image.getTextHeight();
						int step = SpriteRenderer.read(135);
						// Rounds the width up to a multiple of step, for example w = 100 and step
						// = 32 gives 128.
						int tiled = (w + step - 1) / step * step;
						ReportScoreAction.drawTiledFrame(1, c - (tiled >> 1), y, tiled, textH);
						banner.image.draw(c - (banner.image.getWidth() >> 1), y);
						break;
					case 1 :
						c = banner.centerX;
						SpriteRenderer.write(193, c, y);
						banner.image.draw(c - (banner.image.getWidth() >> 1), y + 78);
						break;
					case 2 :
						c = banner.centerX;
						int viewW = SpriteRenderer.read(182);
						int viewH = SpriteRenderer.read(193);
						int x = c - (viewH >> 1) + (viewW * 96 >> 8);
						int y2 = y + 112;
						SpriteRenderer.write(193, c, y);
						SpriteRenderer.write(182, x, y2);
						SpriteRenderer.write(183, x, y2);
						y += 78;
						banner.image.draw(c - (viewH >> 1) + (viewW * 248 >> 8), y);
				}
			}
		}
		// Particles are drawn even when no banner is pending.
		batch.drawAtScreen(0, 0);
	}
}
