/*
 * Holds two global view offsets, which reset sets back to zero.
 */
package app.social.flow;

public final class ViewOffsets {
	public static int offsetX;
	public static int offsetY;

	public static void reset() {
		offsetX = 0;
		offsetY = 0;
	}
}
