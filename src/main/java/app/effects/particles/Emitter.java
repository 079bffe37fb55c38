/*
 * Keeps a fixed-capacity particle pool in parallel arrays indexed by slot, where a lifetime of 0
 * marks a free slot. spawn fills the next free slot after the last one used, wrapping around.
 * update ages, moves, grows, spins and fades each live particle, applies gravity and floor bounce
 * by sprite flags, and frees it when lifetime, size or alpha runs out. drawAt and drawProjected
 * both go through drawParticles, with or without camera projection.
 */
package app.effects.particles;

import app.graphics.FontTable;

public final class Emitter {

	/** Flags: bit 0 = has gravity, bit 1 = has bounce. Indexed by sprite id. */
	private static final int[] spriteFlags = { 0, 0, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3 };

	/** Maximum simultaneous particles. */
	private int capacity;

	/** Sprite id per particle slot (parallel arrays). */
	private int[] spriteIds;

	/** Remaining lifetime in ms; 0 = free slot. */
	private int[] lifetimes;

	/** Age in ms. */
	private int[] ages;

	/** World X position, updated by velocity × dt each tick. */
	private int[] posX;

	/** World Y position. */
	private int[] posY;

	/** Rotation angle accumulator (spinRates applied each tick). */
	private int[] angles;

	/** Scale; the particle dies when it reaches zero. */
	private int[] sizes;

	/** Alpha; the particle dies when it reaches zero. */
	private int[] alphas;

	/** Horizontal velocity. */
	private int[] velocityX;

	/** Vertical velocity (positive = down). */
	private int[] velocityY;

	/**
	 * Per-ms rates added to angles, sizes and alphas in update.
	 */
	private int[] spinRates;
	private int[] sizeGrowth;
	private int[] alphaFades;

	/** Count of currently alive particles. */
	private int activeCount;

	/** Slot index of the most recently spawned particle. */
	private int lastSpawned;

	/** First slot scanned when drawing. */
	private int firstActive;

	/** Floor Y for bounce (default Settings.ceiling). */
	private int bound;

	/**
	 * All arrays start zeroed, so every slot is free. The bound reads Settings.ceiling, so
	 * Settings.init must run first.
	 */
	public Emitter(int maxParticles) {
		capacity = maxParticles;
		spriteIds = new int[maxParticles];
		lifetimes = new int[maxParticles];
		ages = new int[maxParticles];
		posX = new int[maxParticles];
		posY = new int[maxParticles];
		angles = new int[maxParticles];
		sizes = new int[maxParticles];
		alphas = new int[maxParticles];
		velocityX = new int[maxParticles];
		velocityY = new int[maxParticles];
		spinRates = new int[maxParticles];
		sizeGrowth = new int[maxParticles];
		alphaFades = new int[maxParticles];
		activeCount = 0;
		lastSpawned = -1;
		bound = Settings.ceiling;
	}

	/**
	 * disableBlend passes the same values: the base 53 used for sprite drawing and 23, the length
	 * of spriteFlags.
	 */
	public static void enableBlend() {
		FontTable.enableBlend(53, 23);
	}

	private void drawParticles(Camera camera, int px, int alphaScale, int offsetX, int offsetY) {
		if (activeCount > 0) {
			// al is a quarter of the projection scale, so drawAt (65536) draws a full alpha of
			// 65536 at 16384.
			long al = (px * 16384L) >> 16;
			for (int i = firstActive; i < capacity; ++i) {
				if (lifetimes[i] != 0 && spriteIds[i] >= 0) {
					int a = (int) (alphas[i] * al >> 16);
					int s = (int) (sizes[i] * (long) alphaScale >> 16);
					// Only the low 16 bits of the angle count, mapped to degrees: 16384 gives 90.
					int an = (angles[i] & 0xFFFF) * 360 >> 16;
					int x, y;
					if (camera != null) {
						x = camera.projectX(posX[i], px);
						y = camera.projectY(posY[i], px);
					} else {
						// Without a camera, positions are scaled by 52428 / 2^32 and offset by the
						// given screen point.
						x = (int) (posX[i] * 52428L >> 32) + offsetX;
						y = (int) (posY[i] * 52428L >> 32) + offsetY;
					}
					FontTable.drawSprite(spriteIds[i] + 53, x, y, false, an, s, a);
				}
			}
		}
	}

	public static void disableBlend() {
		FontTable.disableBlend(53, 23);
	}

	/**
	 * Returns true when the last live particle is freed, so update can stop scanning early.
	 */
	private boolean kill(int idx) {
		lifetimes[idx] = 0;
		--activeCount;
		return activeCount == 0;
	}

	public final void setBound(int floorY) {
		bound = floorY;
	}

	public final void drawAt(int x, int y) {
		drawParticles(null, 65536, 255, x, y);
	}

	public final void drawProjected(Camera camera, int projectPx, int alphaScale) {
		drawParticles(camera, projectPx, alphaScale, -1, -1);
	}

	/**
	 * Returns false when the pool is full. The search starts after lastSpawned and wraps: with
	 * capacity 32 and lastSpawned 31 it starts at slot 0.
	 */
	public final boolean spawn(int spriteId, int lifetime, int x, int y, int vx, int vy, int scale, int sizeGrow, int alpha,
			int alphaFade, int angle, int spinRate) {
		if (activeCount < capacity) {
			int j = lastSpawned + 1;
			for (int i = 0; i < capacity; ++i) {
				if (j >= capacity) {
					j = 0;
				}
				if (lifetimes[j] == 0) {
					lifetimes[j] = lifetime;
					spriteIds[j] = spriteId;
					ages[j] = 0;
					posX[j] = x;
					posY[j] = y;
					velocityX[j] = vx;
					velocityY[j] = vy;
					sizes[j] = scale;
					alphas[j] = alpha;
					angles[j] = angle;
					sizeGrowth[j] = sizeGrow;
					alphaFades[j] = alphaFade;
					spinRates[j] = spinRate;
					lastSpawned = j;
					++activeCount;
					return true;
				}
				++j;
			}
		}
		return false;
	}

	public final void update(int dt) {
		if (activeCount > 0) {
			for (int i = 0; i < capacity; ++i) {
				if (lifetimes[i] == 0) {
					continue;
				}
				if (lifetimes[i] > 0) {
					lifetimes[i] -= dt;
				}
				if (lifetimes[i] <= 0) {
					if (kill(i)) {
						return;
					}
					continue;
				}
				// spriteId must index spriteFlags, so it must be between 0 and 22.
				int flags = spriteFlags[spriteIds[i]];
				ages[i] += dt;
				if ((flags & 1) != 0) {
					// Gravity is 100 per ms, the same as the actor's.
					velocityY[i] += dt * 100;
				}
				posX[i] += velocityX[i] * dt;
				posY[i] += velocityY[i] * dt;
				sizes[i] += sizeGrowth[i] * dt;
				angles[i] += spinRates[i] * dt;
				alphas[i] += alphaFades[i] * dt;
				// A bounce reflects the vertical velocity and scales both axes by 120/256: a
				// downward velocity of 2000 becomes -937.
				if ((flags & 2) != 0 && posY[i] > bound) {
					posY[i] = bound;
					velocityY[i] = -(int) (velocityY[i] * 120L >> 8);
					velocityX[i] = (int) (velocityX[i] * 120L >> 8);
				}
				if (sizes[i] > 0 && alphas[i] > 0) {
					if (firstActive == -1) {
						firstActive = i;
					}
				} else if (kill(i)) {
					return;
				}
			}
		}
	}

	/**
	 * Only lifetimes are cleared; the other arrays keep stale values until the slot is respawned.
	 */
	public final void clear() {
		for (int i = 0; i < capacity; ++i) {
			lifetimes[i] = 0;
		}
		activeCount = 0;
	}

	/**
	 * Frees live particles with sprite ids 8 to 10, keeping activeCount in step.
	 */
	public final void removeTrailSprites() {
		for (int i = 0; i < capacity; ++i) {
			if (lifetimes[i] > 0 && spriteIds[i] >= 8 && spriteIds[i] < 11) {
				lifetimes[i] = 0;
				--activeCount;
			}
		}
	}
}
