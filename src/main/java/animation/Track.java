/*
 * Holds the state of one animated sprite, which Timeline sets one property at a time and draws
 * with the timeline's offset, scale and alpha.
 */
package animation;

import app.graphics.texture.TextureManager;
import app.game.widget.ListContainer;

public final class Track {
	private static int unitScale = ListContainer.fixedDiv(65536, 2621440);
	private short textureId;
	private short posX;
	private short posY;
	private int size;
	private int sizeX;
	private int sizeY;
	private short rotation;
	private boolean mirrored;
	private boolean visible;
	private short opacity;

	public Track() {
		this.reset();
	}

	public final void reset() {
		this.textureId = this.posX = this.posY = 0;
		// Draw shifts the default size 4096 left by 4, so it reaches TextureManager as 65536.
		this.size = this.sizeX = this.sizeY = 4096;
		this.rotation = 0;
		this.mirrored = false;
		this.visible = true;
		this.opacity = 255;
	}

	public final void draw(int x, int y, boolean isBitmap, int angle, int alpha, int scaleX, int scaleY) {
		if (this.visible) {
			int offsetX = this.posX * unitScale;
			int offsetY = this.posY * unitScale;
			int drawWidth = this.sizeX << 4;
			int drawHeight = this.sizeY << 4;
			// 65536 means no scaling, so the fixed-point multiply is skipped.
			if (scaleX != 65536) {
				offsetX = ListContainer.fixedMul(offsetX, scaleX);
				drawWidth = ListContainer.fixedMul(scaleX, drawWidth);
			}

			if (scaleY != 65536) {
				offsetY = ListContainer.fixedMul(offsetY, scaleY);
				drawHeight = ListContainer.fixedMul(scaleY, drawHeight);
			}

			short rotateAngle = this.rotation;
			int drawX = x + (offsetX >> 16);
			int drawY = y + (offsetY >> 16);
			// When alpha is below 65536, the track opacity is scaled by alpha as a fixed-point
			// fraction; otherwise the opacity is used as it is.
			int drawAlpha = (alpha < 65536) ? ListContainer.fixedMul(ListContainer.fixedDiv(this.opacity, 255), alpha) * 255 >> 16 : this.opacity;
			TextureManager.draw(this.textureId, drawX, drawY, this.mirrored, rotateAngle, drawAlpha, drawWidth, drawHeight);
		}

	}

	public final void setProperty(int property, short value) {
		switch (property) {
			case 0:
				this.textureId = value;
				break;
			case 1:
				this.posX = value;
				break;
			case 2:
				this.posY = value;
				break;
			case 3:
				this.size = this.sizeX = this.sizeY = value & 0xffff;
				break;
			case 4:
				// Angles outside 0..359 are wrapped after adding 36000, so -90 becomes 270; any
				// short value stays non-negative after the addition.
				this.rotation = (value < 360 && value >= 0) ? value : (short) ((value + 36000) % 360);
				break;
			case 5:
				this.mirrored = value == 1;
				break;
			case 6:
				this.visible = value == 1;
				break;
			case 8:
				this.opacity = value;
				break;
			case 9:
				this.sizeX = value & 0xffff;
				break;
			case 10:
				this.sizeY = value & 0xffff;
				break;
			// Property 7 never reaches this method, because Timeline treats it as a reorder; other
			// unknown properties are ignored.
			default:
				break;
		}

	}
}
