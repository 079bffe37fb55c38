/*
 * Holds one animated image's drawing state, changed field by field through numbered properties
 * from timeline events, and draws the image relative to a given origin. reset restores the
 * defaults, which the timeline relies on when rewinding.
 */
package app.timeline;

import app.graphics.SpriteRenderer;
import app.network.social.SyncLeaderboardsAction;

public final class Sprite {
	
	private short image;
	
	/**
	 * Computed once; draw multiplies the offset fields by it before shifting them right 16 bits
	 * into pixels.
	 */
	private static int unitScale = SyncLeaderboardsAction.divideFixed(65536, 2097152);
	
	/**
	 * These only offset the draw position from the origin passed to draw; nothing accumulates them
	 * over time.
	 */
	private short velocityX;
	private short velocityY;

	private int baseSize;
	private int width;
	private int height;
	private short rotation;
	
	private boolean flipped;
	private boolean visible;
	private short alpha;
	
	public Sprite() {
		this.reset();
	}
	
	public final void reset() {
		this.image = 0;
		this.velocityX = 0;
		this.velocityY = 0;
		// Shifted left 4 in draw, 4096 becomes 65536, the value draw treats as unscaled for scaleX
		// and scaleY.
		this.baseSize = 4096;
		this.width = this.baseSize;
		this.height = this.baseSize;
		this.rotation = 0;
		this.flipped = false;
		this.visible = true;
		this.alpha = 255;
	}
	
	public final void draw(int x, int y, boolean fx, int fy, int opacity, int scaleX, int scaleY) {
		if (this.visible) {
			int vX = this.velocityX * unitScale;
			int vY = this.velocityY * unitScale;
			int w = this.width << 4;
			int hi = this.height << 4;

			// set size
			if (scaleX != 65536) {
				vX = SyncLeaderboardsAction.multiplyFixed(vX, scaleX);
				w = SyncLeaderboardsAction.multiplyFixed(scaleX, w);
			}
			if (scaleY != 65536) {
				vY = SyncLeaderboardsAction.multiplyFixed(vY, scaleY);
				hi = SyncLeaderboardsAction.multiplyFixed(scaleY, hi);
			}

			short rotY = this.rotation;
			int posX = x + (vX >> 16);
			int posY = y + (vY >> 16);
			int imgAl = this.alpha;
			// set opacity
			if (opacity < 65536) {
				// An opacity of 65536 or more skips this and keeps the sprite's own alpha.
				imgAl = 255 * SyncLeaderboardsAction.multiplyFixed(SyncLeaderboardsAction.divideFixed(this.alpha, 255), opacity) >> 16;
			}
			SpriteRenderer.drawImage(this.image, posX, posY, this.flipped, rotY, imgAl, w, hi);
		}
	}
	
	public final void setProperty(int property, short value) {
		switch (property) {
		case 0: // image
			this.image = value;
			break;
		case 1:
			this.velocityX = value;
			break;
		case 2:
			this.velocityY = value;
			break;
		case 3: // scale
			// Masking reads the short as unsigned, so (short)-32768 becomes 32768. Property 3 sets
			// both axes, while 9 and 10 each set one.
			this.baseSize = value & 65535;
			this.width = this.baseSize;
			this.height = this.baseSize;
			break;
		case 4: // angle (degrees)
			// Out-of-range angles wrap into 0 to 359: -90 becomes 35910 % 360, which is 270.
			// Adding 36000 keeps every short value non-negative before the modulo.
			this.rotation = value < 360 && value >= 0 ? value : (short)((value + 36000) % 360);
			break;
		case 5: // flip
			// Only a value of exactly 1 counts as true here and for visibility.
			this.flipped = value == 1 ? true : false;
			break;
		case 6: // visibility (1-shown, otherwise hidden)
			this.visible = value == 1 ? true : false;
			break;
		case 8: // alpha
			this.alpha = value;
			break;
		case 9: // scale X
			this.width = value & 65535;
			break;
		case 10: // scale Y
			this.height = value & 65535;
			break;
		default:
			break;
		}
	}

}
