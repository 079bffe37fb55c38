package scene.timeline;

import app.facebook.ServicesLogout;
import app.graphics.FontTable;

/**
 * One animated sprite inside a {@link Timeline}: the current values of its properties (image, offset, size, angle,
 * flip, visibility and alpha), written by the timeline's command stream.
 */
public final class Sprite {
	/** Fixed-point factor (1/40) converting stored offsets to pixels. */
	private static int scale = ServicesLogout.divideFixed(65536, 2621440);
	private short imageId;
	private int sizeX;
	private int sizeY;
	private short posX;
	private short posY;
	private short alpha;
	private int baseSize;
	private short angle;
	private boolean visible;
	private boolean flipped;

    /** Creates a sprite in its reset state. */
    public Sprite() {
        reset();
    }

    /** Restores image 0, zero offset and angle, base size 4096, no flip, visible and opaque. */
    public final void reset() {
        imageId = 0;
        angle = 0;
        flipped = false;
        posX = 0;
        posY = 0;
        alpha = 255;
        baseSize = 4096;
        sizeX = baseSize;
        sizeY = baseSize;
        visible = true;
    }

	/**
	 * Draws this sprite at (x,y) plus its scaled offset, applying the given per-axis scale to offset and size and,
	 * below 65536, the alpha factor to its alpha. Skipped when invisible. {@code mirror} and {@code rotation} are
	 * not used.
	 */
	public final void draw(int x, int y, boolean mirror, int rotation, int alphaScale, int scaleX, int scaleY) {
        int rx;
        int ry;
        int w;
        int h;
        if (visible) {
            // Offsets are stored in 1/40-pixel units and turned into 16.16 fixed point here. posX
            // 400 ends as about 10 pixels after the >> 16 below.
            rx = posX * scale;
            ry = posY * scale;
            // Size 4096 becomes 65536, so the reset size draws at scale 1 in 16.16 fixed point.
            w = sizeX << 4;
            h = sizeY << 4;
            if (scaleX != 65536) {
                rx = ServicesLogout.multiplyFixed(rx, scaleX);
                w = ServicesLogout.multiplyFixed(scaleX, w);
            }
            if (scaleY != 65536) {
                ry = ServicesLogout.multiplyFixed(ry, scaleY);
                h = ServicesLogout.multiplyFixed(scaleY, h);
            }
            // Below 65536, alpha is rescaled through 0..1 fixed point, so alpha 255 with
            // alphaScale 32768 gives about 127.
            FontTable.drawSprite(imageId, (int) (x + (rx >> 16)), (int) (y + (ry >> 16)), flipped, (short) (angle), alphaScale < 65536 ? (255 * (ServicesLogout.multiplyFixed(ServicesLogout.divideFixed(alpha, 255), alphaScale))) >> 16 : (alpha), (int) (w), (int) (h));
        }
    }

    /**
     * Writes one property from the timeline command stream into the matching field:
     *   0=imageId, 1=posX, 2=posY, 3=baseSize (also sets sizeX and sizeY), 4=angle (wrapped to [0,360)),
     *   5=flipped, 6=visible, 8=alpha, 9=sizeX, 10=sizeY; anything else is ignored.
     */
    public final void setProperty(int property, short value) {
        // Immediate property 7 writes (draw order) are handled by Timeline before reaching here.
        switch (property) {
            case 0: // image
                imageId = value;
                break;
            case 1: // x offset
                posX = value;
                break;
            case 2: // y offset
                posY = value;
                break;
            case 3: // size on both axes
                // The value arrives as a short, and the mask reads it as unsigned, 0..65535.
                baseSize = (int) (value) & 0xFFFF;
                sizeX = baseSize;
                sizeY = baseSize;
                break;
            case 4: // angle
                // Out-of-range angles wrap into [0,360), so -90 gives 35910 % 360 = 270. Adding
                // 36000 keeps every short value non-negative before the remainder.
                angle = value < 360 && value >= 0 ? value : ((short) ((36000 + value) % 360));
                break;
            case 5: // flip
                flipped = value == 1;
                break;
            case 6: // visibility
                visible = value == 1;
                break;
            case 8: // alpha
                alpha = value;
                break;
            case 9: // width
                sizeX = (int) (value) & 0xFFFF;
                break;
            case 10: // height
                sizeY = (int) (value) & 0xFFFF;
                break;
        }
    }

}
