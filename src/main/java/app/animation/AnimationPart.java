/*
 * Holds the drawable state of one animation part and draws it. Keyframes change the state through
 * setProperty, and reset restores the defaults. draw scales the offset and size by the per-axis
 * factors, fades the alpha by the first factor, and passes the result to Canvas.drawPart.
 */
package app.animation;

import app.render.Canvas;
import app.social.facebook2.LeaderboardRangeTask;

/**
 * A sprite part with an image, an offset, a size, a rotation, an alpha and a
 * visibility.
 */
public final class AnimationPart {
	
	/** Fixed-point scale applied to the part offsets. */
	private static int fixedScale = LeaderboardRangeTask.divideFixed(65536, 2621440);

	private short imageId;
	
	private short offsetX;
	private short offsetY;
	
	private int size;
	private int width;
	private int height;
	private short rotation;
	
	private boolean flipped;
	private boolean visible;

	private short alpha;

	public final void reset() {
		imageId = 0;
		offsetX = 0;
		offsetY = 0;
		
		// Default size is 4096, and width and height copy it. Properties 3, 9 and 10 can later
		// override them separately.
		size = 4096;
		width = size;
		height = size;
		
		rotation = 0;

		flipped = false;
		visible = true;
		alpha = 255;
	}

	public final void draw(final int refX, final int refY, final boolean contextflipped,
			final int clipId, final int value0, final int value1, final int value2) {
		if (visible) {
			int scaledX = offsetX * fixedScale;
			int scaledY = offsetY * fixedScale;
			
			int drawWidth = width << 4;
			int drawHeight = height << 4;
			if (value1 != 65536) {
				scaledX = LeaderboardRangeTask.multiplyFixed(scaledX, value1);
				drawWidth = LeaderboardRangeTask.multiplyFixed(value1, drawWidth);
			}
			if (value2 != 65536) {
				scaledY = LeaderboardRangeTask.multiplyFixed(scaledY, value2);
				drawHeight = LeaderboardRangeTask.multiplyFixed(value2, drawHeight);
			}
			
			short angle = rotation;
			int drawX = refX + (scaledX >> 16);
			int drawY = refY + (scaledY >> 16);
			int drawAlpha = alpha;
			// Only a factor below 65536 fades the part. Passing 65536 or more leaves the stored
			// alpha as it is.
			if (value0 < 65536) {
				final int alphaFixed = LeaderboardRangeTask.divideFixed(alpha, 255);
				drawAlpha = (LeaderboardRangeTask.multiplyFixed(alphaFixed, value0) * 255) >> 16;
			}
			Canvas.drawPart(imageId, drawX, drawY, flipped, angle, drawAlpha, drawWidth, drawHeight);
		}
	}

	public final void setProperty(final int propId, final short propValue) {
		// Property 7 (z move) never reaches here, because Animation reorders its own zOrder for
		// it. Unknown ids are ignored.
		switch (propId) {
		case 0:
			imageId = propValue;
			break;
		case 1:
			offsetX = propValue;
			break;
		case 2:
			offsetY = propValue;
			break;
		case 3:
			// Masking with 0xffff reads the short as unsigned, so a keyframe value of -1 gives a
			// size of 65535 rather than a negative one.
			size = propValue & 0xffff;
			width = size;
			height = size;
			break;
		case 4:
			if (propValue < 360 && propValue >= 0) {
				rotation = propValue;
				break;
			}
			// Out-of-range angles are folded into 0..359. For example, -90 gives 35910 % 360 =
			// 270, and 400 gives 36400 % 360 = 40. The short range keeps 36000 + value positive.
			rotation = (short) ((36000 + propValue) % 360);
			break;
		case 5:
			// Only the exact value 1 sets the flag; any other value clears it.
			flipped = propValue == 1;
			break;
		case 6:
			visible = propValue == 1;
			break;
		case 8:
			alpha = propValue;
			break;
		case 9:
			width = propValue & 0xffff;
			break;
		case 10:
			height = propValue & 0xffff;
			break;
		}
	}

	public AnimationPart() {
		reset();
	}
}
