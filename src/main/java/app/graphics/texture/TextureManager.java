/*
 * Loads a sprite table from a data resource and manages the GL textures those sprites sit on,
 * creating each texture lazily and drawing sprites from it. loadData must run first: it fills the
 * arrays, with sprites indexed by sprite id and the four texture arrays indexed by the texture
 * index each sprite stores. createTexture builds a texture only when its slot is null, either on
 * an explicit load or on the first draw that needs it. unloadTexture deletes the GL name and nulls
 * the slot, so a later draw rebuilds it. Every draw overload funnels into the eight-argument draw,
 * which applies per-sprite flags and cached texture coordinates before calling Canvas.drawImage.
 */
package app.graphics.texture;

import app.game.widget.ListContainer;
import app.data.DataReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class TextureManager {
   private static int spriteCount;
   private static int textureCount;
   /**
    * Indexed by sprite id; several sprites may share one textureIndex and so one Texture.
    */
   public static Sprite[] sprites;
   /**
    * A null slot means not loaded; createTexture fills it and unloadTexture clears it.
    */
   public static Texture[] textures;
   /**
    * One byte per texture. The low four bits choose the decoding path in createTexture, and draw
    * skips textures whose low bits equal 2.
    */
   public static byte[] textureFormats;
   /**
    * Resource ids handed to DataReader for each texture's pixel data.
    */
   private static short[] textureResIds;
   private static short[] textureAltIds;
   /**
    * A single-slot buffer reused by glGenTextures and glDeleteTextures; element 0 holds the name
    * being created or deleted.
    */
   private static int[] glNameBuffer = new int[1];

   public static int getWidth(int spriteId) {
      // A negative id returns 0 instead of indexing, matching the negative-id checks in the other
      // methods.
      return spriteId >= 0?(int)sprites[spriteId].width:0;
   }

   public static int getHeight(int spriteId) {
      return spriteId >= 0?(int)sprites[spriteId].height:0;
   }

   public static void loadData() {
      // The table starts with two shorts, the sprite count and then the texture count, and these
      // size every array before any entry is read.
      DataReader.open((short)4278);
      spriteCount = DataReader.readShort();
      textureCount = DataReader.readShort();
      sprites = new Sprite[spriteCount];
      textures = new Texture[textureCount];
      textureFormats = new byte[textureCount];
      textureResIds = new short[textureCount];
      textureAltIds = new short[textureCount];

      int i;
      // Each sprite record is eight shorts in the order assigned here. The texture records, one
      // byte and two shorts each, follow after all sprites, so the read order must match the
      // resource exactly.
      for(i = 0; i < spriteCount; ++i) {
         sprites[i] = new Sprite();
         (sprites[i]).textureIndex = DataReader.readShort();
         (sprites[i]).width = DataReader.readShort();
         (sprites[i]).height = DataReader.readShort();
         (sprites[i]).flags = DataReader.readShort();
         (sprites[i]).x = DataReader.readShort();
         (sprites[i]).y = DataReader.readShort();
         (sprites[i]).anchorX = DataReader.readShort();
         (sprites[i]).anchorY = DataReader.readShort();
      }

      for(i = 0; i < textureCount; ++i) {
         textureFormats[i] = DataReader.readByte();
         textureResIds[i] = DataReader.readShort();
         textureAltIds[i] = DataReader.readShort();
      }

   }

   public static void reloadAll() {
      for(int i = 0; i < textures.length; ++i) {
         // Only slots that were loaded are rebuilt. Each slot is nulled first because
         // createTexture does nothing for a non-null slot.
         if(textures[i] != null) {
            textures[i] = null;
            createTexture(i);
         }
      }

      System.gc();
   }

   public static void loadRange(int first, int count) {
      // Covers sprite ids first through first + count - 1, so first 10 and count 3 loads 10, 11
      // and 12. Sprites sharing a texture create it only once, because later calls find the slot
      // filled.
      for(int end = first + count; first < end; ++first) {
         loadTexture(first);
      }

   }

   /**
    * Takes a sprite id, not a texture index, and loads the texture that sprite uses.
    */
   public static void loadTexture(int spriteId) {
      if(spriteId >= 0) {
         createTexture(sprites[spriteId].textureIndex);
      }

   }

   public static void unloadRange(int first, int count) {
      for(int end = first + count; first < end; ++first) {
         unloadTexture(first);
      }

   }

   /**
    * The slot belongs to the texture, so unloading one sprite also unloads it for every sprite
    * sharing that textureIndex; their next draw reloads it.
    */
   public static void unloadTexture(int spriteId) {
      if(spriteId >= 0) {
         short index = sprites[spriteId].textureIndex;
         if(textures[index] != null) {
            glNameBuffer[0] = textures[index].glTexture;
            Canvas.gl.glDeleteTextures(1, glNameBuffer, 0);
            textures[index] = null;
         }
      }

   }

   /**
    * Does nothing if the slot is already filled, or if the format's low bits match no case, which
    * leaves the slot null. Each path generates a GL name, stores the Texture in the slot, then
    * binds it, sets linear filtering and edge clamping, uploads the pixels and unbinds, so no
    * texture is left bound.
    */
   private static void createTexture(int index) {
      if(textures[index] == null) {
         // Formats: 0 = encoded image, 11 = raw RGB565, 12 = raw RGBA8888, 13 = raw RGBA4444
         switch(textureFormats[index] & 15) {
         case 0: {
            Canvas.gl.glGenTextures(1, glNameBuffer, 0);
            // Format 0 reads encoded image bytes and decodes them without density scaling or
            // dithering, asking for RGB_565.
            byte[] encoded = DataReader.readBytes(textureResIds[index]);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
            GLUtils.getInternalFormat(bitmap);
            short width = (short)bitmap.getWidth();
            short height = (short)bitmap.getHeight();
            Texture texture = new Texture(glNameBuffer[0], width, height);
            // The Texture's format is 2 when the decoded bitmap has alpha and 0 otherwise.
            texture.format = bitmap.hasAlpha()?2:0;
            textures[index] = texture;
            Canvas.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.glTexture);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            int error = Canvas.gl.glGetError();
            if(error != 0) {
               String message = "Texture load error " + error;
            }

            Canvas.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            break;
         }
         case 11: {
            Canvas.gl.glGenTextures(1, glNameBuffer, 0);
            // Raw formats open the resource as a stream whose first two shorts are the image width
            // and height, followed by the pixel rows.
            DataReader.open(textureResIds[index]);
            short width = DataReader.toShort(DataReader.readShort());
            short height = DataReader.toShort(DataReader.readShort());
            Texture texture = new Texture(glNameBuffer[0], width, height);
            texture.format = 0;
            textures[index] = texture;
            // Rows are copied into a buffer padded to the power-of-two texture size
            byte[] pixels = new byte[texture.width * texture.height * 2];
            // rowBytes is the source row size and stride is the padded row size. For a 100 x 60
            // image the texture is 128 x 64, so the buffer holds 128 * 64 * 2 = 16384 bytes. Each
            // row copies 200 bytes and advances 256, and the padding columns and rows stay zero.
            int rowBytes = width << 1;
            int stride = texture.width << 1;
            int offset = 0;

            for(int row = 0; row < height; ++row) {
               DataReader.readBytes(pixels, offset, rowBytes);
               offset += stride;
            }

            ByteBuffer buffer = ByteBuffer.wrap(pixels);
            Canvas.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.glTexture);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            Canvas.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, texture.width, texture.height, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, buffer);
            int error = Canvas.gl.glGetError();
            if(error != 0) {
               String message = "Texture load error " + error;
            }

            Canvas.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            break;
         }
         case 12: {
            Canvas.gl.glGenTextures(1, glNameBuffer, 0);
            DataReader.open(textureResIds[index]);
            short width = DataReader.toShort(DataReader.readShort());
            short height = DataReader.toShort(DataReader.readShort());
            Texture texture = new Texture(glNameBuffer[0], width, height);
            texture.format = 2;
            textures[index] = texture;
            byte[] pixels = new byte[texture.width * texture.height * 4];
            // Four bytes per pixel, so both row size and stride shift by 2 instead of 1.
            int rowBytes = width << 2;
            int stride = texture.width << 2;
            int offset = 0;

            for(int row = 0; row < height; ++row) {
               DataReader.readBytes(pixels, offset, rowBytes);
               offset += stride;
            }

            ByteBuffer buffer = ByteBuffer.wrap(pixels);
            Canvas.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.glTexture);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            Canvas.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texture.width, texture.height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            int error = Canvas.gl.glGetError();
            if(error != 0) {
               String message = "Texture load error " + error;
            }

            Canvas.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            break;
         }
         case 13: {
            Canvas.gl.glGenTextures(1, glNameBuffer, 0);
            DataReader.open(textureResIds[index]);
            short width = DataReader.toShort(DataReader.readShort());
            short height = DataReader.toShort(DataReader.readShort());
            Texture texture = new Texture(glNameBuffer[0], width, height);
            // This format gets 1 when Canvas.blendSupported is set and 2 otherwise.
            texture.format = Canvas.blendSupported?1:2;
            textures[index] = texture;
            byte[] pixels = new byte[texture.width * texture.height * 2];
            int rowBytes = width << 1;
            int stride = texture.width << 1;
            int offset = 0;

            for(int row = 0; row < height; ++row) {
               DataReader.readBytes(pixels, offset, rowBytes);
               offset += stride;
            }

            ByteBuffer buffer = ByteBuffer.wrap(pixels);
            Canvas.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.glTexture);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            Canvas.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            Canvas.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texture.width, texture.height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4, buffer);
            int error = Canvas.gl.glGetError();
            if(error != 0) {
               String message = "Texture load error " + error;
            }

            Canvas.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            break;
         }
         default:
            break;
         }
      }

   }

   /**
    * Draws nothing for a negative id. If a lazy load still leaves the texture slot empty, it
    * returns without drawing.
    */
   public static void draw(int spriteId, int x, int y, boolean flip, int rotation, int alpha, int scaleX, int scaleY) {
      if(spriteId >= 0) {
         Sprite sprite = sprites[spriteId];
         Texture texture = textures[sprite.textureIndex];
         if(texture == null) {
            loadTexture(spriteId);
            texture = textures[sprite.textureIndex];
            if(texture == null) {
               return;
            }
         }

         // Flags other than 0xff00 add a mirror (bit 0), quarter turns (bits 1-2) and an alpha factor (high byte)
         if((sprite.flags & 0xffff) != 0xff00) {
            // quarterTurns is 0 to 3 and adds that many 90-degree steps; odd counts swap scaleX
            // and scaleY because the sprite is turned on its side.
            int quarterTurns = (sprite.flags & 6) >> 1;
            flip ^= (sprite.flags & 1) > 0;
            rotation += 90 * quarterTurns;
            // The multiply happens before the shift, so a high byte of 0x80 turns alpha 255 into
            // 127, and 0xFF turns it into 254. Flags of exactly 0xff00 skip this block and leave
            // alpha untouched.
            alpha = alpha * (sprite.flags & 0xff00) >> 16;
            if((quarterTurns & 1) == 1) {
               int swap = scaleX;
               scaleX = scaleY;
               scaleY = swap;
            }
         }

         // Java's % keeps the sign, so a negative result is shifted up: -90 gives 270, and 450
         // gives 90.
         int angle = rotation % 360;
         int normalizedAngle = angle < 0?angle + 360:angle;
         byte format = (byte)(textureFormats[sprite.textureIndex] & 15);
         if(format != 2) {
            // Texture coordinates are computed on the first draw that finds u0 equal to -1 and
            // then cached on the sprite. They are the sprite's pixel rectangle times the texture's
            // reciprocal sizes.
            if(sprite.u0 == -1) {
               sprite.u0 = ListContainer.fixedMul(sprite.x << 16, texture.invWidth);
               sprite.v0 = ListContainer.fixedMul(sprite.y << 16, texture.invHeight);
               sprite.u1 = ListContainer.fixedMul((sprite.x + sprite.width) << 16, texture.invWidth);
               sprite.v1 = ListContainer.fixedMul((sprite.y + sprite.height) << 16, texture.invHeight);
            }

            // Size, anchor and cached coordinates come from the sprite; position, flip, angle,
            // alpha and scale come from the caller after the flag adjustments.
            Canvas.drawImage(texture.glTexture, texture.format, sprite.width, sprite.height, sprite.anchorX, sprite.anchorY, sprite.u0, sprite.v0, sprite.u1, sprite.v1, x, y, flip, normalizedAngle, alpha, scaleX, scaleY);
         }
      }

   }

   public static void draw(int spriteId, int x, int y, int scale) {
      // One scale for both axes, with no flip, no rotation and alpha 255.
      draw(spriteId, x, y, false, 0, 255, scale, scale);
   }

   public static void draw(int spriteId, int x, int y, boolean flip, int rotation, int alpha, int scale) {
      draw(spriteId, x, y, flip, rotation, alpha, scale, scale);
   }

   public static void draw(int spriteId, int x, int y, int rotation, int alpha) {
      // 65536 is the scale passed by every overload that takes no scale argument.
      draw(spriteId, x, y, false, rotation, alpha, 65536, 65536);
   }

   public static void draw(int spriteId, int x, int y) {
      draw(spriteId, x, y, false, 0, 255, 65536, 65536);
   }

   public static void draw(int x, int y) {
      // Draws sprite 209 mirrored, at default scale and alpha.
      draw(209, x, y, true, 0, 255, 65536, 65536);
   }
}
