package app.graphics.texture;

/**
 * One entry of the sprite table: its texture, its rectangle in the texture, drawing flags and
 * anchor.
 */
public final class Sprite {
    public short textureIndex, width, height, flags, x, y, anchorX, anchorY;
    /** Texture coordinates of the rectangle, 16.16; u0 == -1 until worked out. */
    public int u0 = -1, v0, u1, v1;
}
