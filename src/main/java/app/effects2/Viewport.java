/*
 * Holds the camera offset and scroll phase that GameLogic sets every update. projectX and projectY
 * subtract the offset, multiply by a 16.16 scale and recentre on the screen point 640, 376.
 * scaleForDepth supplies that scale as the inverse of a linear depth term, and Player uses it to
 * size itself.
 */
package app.effects2;

/** Projects track coordinates to screen coordinates; the angle is the scroll phase used for depth scaling. */
public final class Viewport {
    private int x;
    private int y;
    private int angle;

    public final int getAngle() {
        return this.angle;
    }

    public final int projectX(int worldX, int scale) {
        // With scale 65536, 100 units (6553600) past the offset lands at 100 + 640 = 740.
        return (int) (((worldX - this.x) * 65536L >> 16) * scale >> 32) + 640;
    }

    public final void setOffsetX(int x) {
        this.x = x;
    }

    public final void setOffsetY(int y) {
        this.y = y;
    }

    public final void setAngle(int angle) {
        this.angle = angle;
    }

    public final int projectY(int worldY, int scale) {
        return (int) (((worldY - this.y) * 65536L >> 16) * scale >> 32) + 376;
    }

    public final int scaleForDepth(int depth) {
        // A depth 65536 ahead of the phase gives projected 65536 and scale 65536, so larger depths
        // shrink the scale. -1 is returned when projected is zero or negative.
        int adjustedDepth = depth - this.angle - 65536;
        long projected = ((long) adjustedDepth * 57344L >> 16) + 65536L;
        if (projected > 0L) {
            return (int) (4294967296L / projected);
        } else {
            return -1;
        }
    }
}
