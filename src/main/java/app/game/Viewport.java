/*
 * Holds the camera origin and a 16-bit scroll value, and projects points onto a screen centred at
 * (400, 240).
 */
package app.game;

public final class Viewport {
	private int originX = 0;
	private int originY = 0;
	private int value = 0;

	public final int getValue() {
		return value;
	}

	// Fixed-point projection, centred on screen x = 400
	public final int scaledX(int x, int scale) {
		// 52428/65536 is about 0.8; with scale 65536 and x - originX = 327680, the result is 400 +
		// 3, the fraction being dropped.
		return (int) ((((x - originX) * 52428L) >> 16) * scale >> 32) + 400;
	}

	public final void setOriginX(int x) {
		originX = x;
	}

	// Fixed-point projection, centred on screen y = 240
	public final int scaledY(int y, int scale) {
		return (int) ((((y - originY) * 52428L) >> 16) * scale >> 32) + 240;
	}

	public final void setOriginY(int y) {
		originY = y;
	}

	public final void setValue(int value) {
		this.value = value;
	}

	public final int inverseScale(int z) {
		final long v = ((((z - value - 65536) * 0xE000L) >> 16) + 65536L);
		// z = value + 65536 gives v = 65536 and a result of 65536; a v of zero or below returns
		// -1.
		return v > 0 ? (int) (0x100000000L / v) : -1;
	}
}
