package app.effects.particles;

/**
 * Fixed-point 16.16 camera. World offsets are scaled by 0.8 and by a per-depth scale, then centred
 * on pixel (480, 270).
 */
public final class Camera {

	/** Projection reference point — screen-space centre X. */
	private static final int REF_X = 480;

	/** Projection reference point — screen-space centre Y. */
	private static final int REF_Y = 270;

	/** Depth factor controlling how quickly objects shrink with distance. */
	private static final int PERSPECTIVE = 57344;

	/** World-space origin X used as the camera's horizontal reference. */
	private int originX;

	/** World-space origin Y used as the camera's vertical reference. */
	private int originY;

	/** Current depth along the Z axis (fixed-point, wraps at 1.0). */
	private int depth;

	/**
	 * Projects a fixed-point world-space X coordinate to screen space,
	 * applying perspective scaling relative to the camera origin.
	 *
	 * @param worldX world X coordinate (fixed-point)
	 * @param scale  perspective scale at the object's depth (fixed-point)
	 * @return screen X pixel
	 */
	public final int projectX(int worldX, int scale) {
		// 52428/65536 is about 0.8. The offset 100<<16 gives tx = 5242800, just under 80.0. With
		// scale 65536 this projects to 79 px right of centre, so screen X is 559.
		long tx = ((long) (worldX - originX) * 52428L) >> 16;
		// A 16.16 scale times a 16.16 offset is 32.32, so shifting by 32 leaves whole pixels.
		return (int) (scale * tx >> 32) + REF_X;
	}

	public final void setOriginX(int x) {
		originX = x;
	}

	/**
	 * Projects a fixed-point world-space Y coordinate to screen space.
	 */
	public final int projectY(int worldY, int scale) {
		long ty = ((long) (worldY - originY) * 52428L) >> 16;
		return (int) (scale * ty >> 32) + REF_Y;
	}

	public final void setOriginY(int y) {
		originY = y;
	}

	public final int getDepth() {
		return depth;
	}

	public final void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * Returns the perspective scale factor for an object at the given Z depth.
	 * Uses the inverse of the projection maths, so objects further away return
	 * smaller values and nearer ones larger.
	 *
	 * @param z object's Z position (fixed-point)
	 * @return scale factor (fixed-point), or -1 when the depth term is not positive
	 */
	public final int depthScale(int z) {
		// The offset beyond one unit in front of the camera is multiplied by 0.875 and then 1.0 is
		// added. At z = depth + 65536 the term is 65536, so the scale is 1.0. At z = depth +
		// 131072 it is 122880, so the scale is 34952 (about 0.53).
		long result = ((long) (z - depth - 65536) * PERSPECTIVE >> 16) + 65536L;
		// 2^32 / term gives the reciprocal in 16.16. A zero or negative term has no reciprocal and
		// returns -1.
		return result > 0L ? (int) (4294967296L / result) : -1;
	}
}
