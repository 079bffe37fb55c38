/*
 * Projects 16.16 world coordinates onto the screen around a fixed vanishing point at (427, 240),
 * shifted by camera offsets that Game sets every tick. zOffset is the scroll phase within one row,
 * 0 to 65535, and enters only the depth-to-scale conversion in toScale.
 */
package app.effects;

public final class Projector {
	// Pre-computed vanishing point coordinates
    private static final int VP_X    = 427;
    private static final int VP_Y    = 240;
    private static final long Z_SCALE_MUL = 57344L;
    private static final long Z_SCALE_ADD = 65536L;
    private int offsetX;
    private int offsetY;
    private int zOffset;

    public Projector() {
        offsetX = 0;
        offsetY = 0;
        zOffset = 0;
    }

    public final int getZOffset() {
        return this.zOffset;
    }

    /**
     * Project world X coordinate to screen X.
     */
    public final int projectX(final int wx, final int scale) {
        // Example: lane 2 at 74 << 16 with offsetX 0 and scale 65536 gives 74*52428 = 3879672,
        // then 3879672 >> 16 = 59, so x = 486.
        int dx = wx - offsetX;
        // zoom ratio compensation
        dx = (int)(dx * 52428L >> 16);
        dx = (int)((long)dx * scale >> 32);
        return (dx + VP_X);
    }

    public final void setOffsetX(final int ox) { offsetX = ox; }
    
    /**
     * Project world Y coordinate to screen Y.
     */
    public final int projectY(final int wy, final int scale) {
        int dy = wy - offsetY;       
        dy = (int)(dy * 52428L >> 16);
        dy = (int)((long)dy * scale >> 32);
        return dy + VP_Y;
    }

    public final void setOffsetY(final int oy) { offsetY = oy; }

    public final void setZOffset(final int zo) { this.zOffset = zo; }

    /**
     * Compute scale factor from Z depth.
     */
    public final int toScale(final int z) {
        // Example: z - zOffset = 65536 gives hf 0 and val 65536, so the scale is 65536 (1.0); a
        // val of 0 or below returns -1.
        long hf  = (z - zOffset - 65536) * Z_SCALE_MUL >> 16;
        long val = hf + Z_SCALE_ADD;
        
        if (val <= 0L) {
            return -1;
        }
        return (int)((1L << 32) / val);
    }
}
