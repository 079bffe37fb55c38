/*
 * Holds the state of one animated sprite layer, written attribute by attribute through
 * setAttribute. It draws the layer with FixedMath at a base point offset by speedX and speedY,
 * combining its own scale and alpha with the scale and alpha factors passed in.
 */
package app.ui.timeline;

import app.game.widget.ListContainer;
import app.graphics.FixedMath;

public final class Channel {
    private static int fixedScale = ListContainer.fixedDiv(65536, 4194304);

    private short imageId;
    private short speedX;
    private short speedY;
    private int scaleX;
    private int scaleY;
    private int size;
    private short angle;
    private boolean mirrored;
    private boolean visible;
    private short alpha;

    public Channel() {
        reset();
    }

    public final void reset() {
        imageId = 0;
        speedX = 0;
        speedY = 0;
        // 4096 is unit scale: draw shifts it left by 4 to 65536, which is 1.0 in 16.16.
        size = 4096;
        scaleX = size;
        scaleY = size;
        angle = 0;
        mirrored = false;
        visible = true;
        alpha = 255;
    }

    public final void draw(int x, int y, boolean mirror, int angle, int baseAlpha, int scaleX, int scaleY) {
        if (visible) {
            int offsetX = speedX * fixedScale;
            int offsetY = speedY * fixedScale;
            int finalScaleX = this.scaleX << 4;
            int finalScaleY = this.scaleY << 4;
            
            // A factor of exactly 65536 means 1.0, so the multiply is skipped.
            if (scaleX != 65536) {
                offsetX = ListContainer.fixedMul(offsetX, scaleX);
                finalScaleX = ListContainer.fixedMul(scaleX, finalScaleX);
            }
            if (scaleY != 65536) {
                offsetY = ListContainer.fixedMul(offsetY, scaleY);
                finalScaleY = ListContainer.fixedMul(scaleY, finalScaleY);
            }
            
            // Offsets are 16.16; the shift drops them to whole pixels before they are added to the
            // base point.
            int posX = x + (offsetX >> 16);
            int posY = y + (offsetY >> 16);
            
            // Only a baseAlpha below 65536 dims the stored 0-255 alpha; otherwise the stored alpha
            // is used unchanged.
            int drawAlpha = baseAlpha < 65536
                    ? ListContainer.fixedMul(ListContainer.fixedDiv(alpha, 255), baseAlpha) * 255 >> 16
                    : (int) alpha;
            
            FixedMath.drawScaledXY(imageId, posX, posY, mirrored, this.angle, drawAlpha, finalScaleX, finalScaleY);
        }
    }

    public final void setAttribute(int attribute, short value) {
        // Code 7 and codes above 10 match no case and change nothing.
        switch (attribute) {
            case 0:
                imageId = value;
                break;
            case 1:
                speedX = value;
                break;
            case 2:
                speedY = value;
                break;
            case 3:
                // Masking reads the short as unsigned, so scales run from 0 to 65535, with 4096 as
                // 1.0.
                size = value & 0xFFFF;
                scaleX = size;
                scaleY = size;
                break;
            case 4:
                // Angles wrap into 0-359, and since a short is at least -32768, 36000 plus it
                // stays positive: -90 gives 270 and 450 gives 90.
                angle = (value < 360 && value >= 0) ? value : (short)((36000 + (int)value) % 360);
                break;
            case 5:
                mirrored = (value == 1);
                break;
            case 6:
                visible = (value == 1);
                break;
            case 8:
                alpha = value;
                break;
            case 9:
                scaleX = value & 0xFFFF;
                break;
            case 10:
                scaleY = value & 0xFFFF;
                break;
        }
    }
}
