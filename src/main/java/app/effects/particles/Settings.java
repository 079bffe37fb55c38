package app.effects.particles;

import app.graphics.FontTable;

public final class Settings {

	/** Projection scale factor (fixed-point). */
	public static int scale;

	/** Ground level Y; the actor and bouncing particles are clamped here. */
	public static int ceiling;

	/** World Y at the opposite end of the play area from the ground. */
	public static int floor;

	/** Lane X positions, fixed-point (3 lanes). */
	public static int[] laneOffsets;

	/** Maximum draw distance in world units. */
	public static int maxDistance;

	/** Square root of the ground-to-floor span, computed in init(). */
	private static int precision;

	/** Value derived from maxDistance and the first lane offset. */
	private static int step;

	/** Screen Y of the horizon line. */
	private static int horizonY;

	/** Screen Y of the ground baseline. */
	private static int groundY;
	private static int cameraHeight;

	/** Added to cameraHeight by getCameraY(). */
	private static int baseSpeed = 300;

	public static int getLaneOffset(int lane) {
		return lane >= 0 && lane < 3 ? laneOffsets[lane] : 0;
	}

	public static int scoreFor(int raw, int multiplier) {
		// multiplier 3 gives 900 + raw.
		return multiplier * multiplier * 100 + raw;
	}

	/**
	 * Computes the fixed-point layout constants.
	 */
	public static void init() {
		// ── Lane offsets ─────────────────────────────────────────────
		laneOffsets = new int[3];
		// The three lanes sit at -74, 0 and 74 units, in 16.16.
		int start = -74;
		for (int i = 0; i < 3; ++i) {
			laneOffsets[i] = start << 16;
			start += 74;
		}
		maxDistance = 32768000;

		// ── Vertical bounds ──────────────────────────────────────────
		floor = -3932160;
		ceiling = 6356992;

		// ── getPrecision: integer square root, two decimal digits at a time
		long v = ((long) (ceiling - floor) << 16) / 100L;
		long p = 0L;
		long next = 1L;
		long pp = v;
		// Finds the largest power of 100 not above v.
		while (pp > 0L) {
			long pow = 100L * next;
			pp = v / pow;
			p = next;
			next = pow;
		}
		long isqrt = 0L;
		// Builds the root one decimal digit per pair of digits of v. Each digit is the largest r
		// whose square still fits.
		for (; p > 0L; p /= 100L) {
			long q = v / p;
			long base = isqrt * 10L;
			for (long r = base; r < base + 10L && r * r <= q; ++r) {
				isqrt = r;
			}
		}
		// Shifting left 8 then right 16 divides the root by 256.
		precision = (int) (isqrt << 8 >> 16);

		// ── getStep ───────────────────────────────────────────────────
		step = (maxDistance - (laneOffsets[0] * 112 >> 8)) / 20000;

		// ── Horizon / ground / camera height ──────────────────────────
		horizonY = 436;

		groundY = 1136;

		cameraHeight = 409;

		// ── scale ─────────────────────────────────────────────────────
		scale = (int) (62914560L / (FontTable.getSize(1) * 144 >> 8));
	}

	public static int getPrecision() {
		return precision;
	}

	public static int getStep() {
		return step;
	}

	/**
	 * Returns the camera Y offset.
	 */
	public static int getCameraY() {
		return cameraHeight + baseSpeed;
	}

	/**
	 * Returns the screen Y of the horizon line.
	 */
	public static int getHorizonY() {
		return horizonY + 1000;
	}

	/**
	 * Returns the screen Y of the ground baseline.
	 */
	public static int getGroundY() {
		return groundY;
	}

}
