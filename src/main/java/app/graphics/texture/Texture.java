/*
 * Wraps a GL texture name with its width and height rounded up to powers of two, plus the
 * precomputed reciprocals that TextureManager.draw multiplies sprite pixel positions by. The two
 * static methods are a matched pair. saveCache packs the Offsets, Achievements, Flags and
 * VibrationSupport state into one byte array for Storage.write, and loadCache reads the same
 * layout back from Storage.read into those static fields. Both sides must keep the same field
 * order and byte offsets, since the record carries no tags or version.
 */
package app.graphics.texture;

import app.game.widget.ListContainer;
import app.sound.Achievements;
import app.sound.Flags;
import app.sound.Offsets;
import app.core.timing.VibrationSupport;
import app.storage.Storage;

/**
 * Holds a GL texture name and its size rounded up to powers of two. The static methods save and
 * restore settings and achievement state through Storage.
 */
public final class Texture {
   public short width;
   public short height;
   /**
    * Set by TextureManager.createTexture to 0, 1 or 2 and passed on to Canvas.drawImage; both
    * constructors leave it 0.
    */
   public int format;
   public int glTexture;
   /**
    * Results of fixedDiv(65536, size << 16), set only by the three-argument constructor; draw
    * multiplies sprite positions shifted left by 16 with them to get texture coordinates.
    */
   public int invWidth;
   public int invHeight;

   /**
    * Leaves every field zero.
    */
   public Texture() {
   }

   public Texture(int glTexture, short width, short height) {
      this.glTexture = glTexture;
      // Sizes are rounded before the reciprocals are taken, so invWidth and invHeight refer to the
      // padded size, not the source image size.
      this.width = roundUpPow2(width);
      this.height = roundUpPow2(height);
      this.invWidth = ListContainer.fixedDiv(65536, this.width << 16);
      this.invHeight = ListContainer.fixedDiv(65536, this.height << 16);
   }

   private static short roundUpPow2(short value) {
      // Subtracting one first keeps exact powers unchanged; the shifts then copy the highest set
      // bit into every lower bit, and adding one carries into the next power. For example, 100
      // becomes 99 (1100011), smears to 127 and returns 128, while 64 becomes 63 and returns 64.
      // Zero gives -1, stays -1 and returns 0, and inputs above 16384 overflow the short and come
      // back negative.
      value = (short)(value - 1);
      value = (short)(value | value >> 1);
      value = (short)(value | value >> 2);
      value = (short)(value | value >> 4);
      value = (short)(value | value >> 8);
      value = (short)(value | value >> 16);
      ++value;
      return value;
   }

   // Values are stored little-endian; each array is preceded by its length
   public static void saveCache() {
      // Size is the 28 fixed bytes (20 of header plus two 4-byte counts), plus 4 per array
      // element, plus 2 per array. With 3 counters and 2 unlocked entries this is 42 + 10 = 52
      // bytes. Writing ends at offset 48, so the last four bytes stay zero, and loadCache does not
      // read them.
      int size;
      if(Achievements.counters == null) {
         size = 28 + 2;
      } else {
         size = Achievements.counters.length * 4 + 2 + 28;
      }

      if(Achievements.unlocked == null) {
         size += 2;
      } else {
         size += Achievements.unlocked.length * 4 + 2;
      }

      byte[] data = new byte[size];
      data[0] = (byte)(Offsets.offsetX & 255);
      data[1] = (byte)(Offsets.offsetX >> 8 & 255);
      data[2] = (byte)(Offsets.offsetX >> 16 & 255);
      data[3] = (byte)(Offsets.offsetX >> 24 & 255);
      data[4] = (byte)(Offsets.offsetY & 255);
      data[5] = (byte)(Offsets.offsetY >> 8 & 255);
      data[6] = (byte)(Offsets.offsetY >> 16 & 255);
      data[7] = (byte)(Offsets.offsetY >> 24 & 255);
      data[8] = (byte)(Achievements.highest & 255);
      data[9] = (byte)(Achievements.highest >> 8 & 255);
      data[10] = (byte)(Achievements.highest >> 16 & 255);
      data[11] = (byte)(Achievements.highest >> 24 & 255);
      data[12] = (byte)(Achievements.lowest & 255);
      data[13] = (byte)(Achievements.lowest >> 8 & 255);
      data[14] = (byte)(Achievements.lowest >> 16 & 255);
      data[15] = (byte)(Achievements.lowest >> 24 & 255);
      // Flag bytes go at offsets 16 to 18 in the order B, A, C, and loadCache reads them back in
      // that same order.
      data[16] = Flags.flagsB;
      data[17] = Flags.flagsA;
      data[18] = Flags.flagsC;
      // Vibration takes one byte, written as 1 or 0.
      data[19] = (byte)(VibrationSupport.vibrationEnabled?1:0);
      // A null array is written as a count of 0 with no elements, so loadCache restores it as an
      // empty array, not null.
      int counterCount;
      if(Achievements.counters == null) {
         counterCount = 0;
      } else {
         counterCount = Achievements.counters.length;
      }

      data[20] = (byte)(counterCount & 255);
      data[21] = (byte)(counterCount >> 8 & 255);
      data[22] = (byte)(counterCount >> 16 & 255);
      data[23] = (byte)(counterCount >> 24 & 255);
      int offset = 24;

      for(int i = 0; i < counterCount; ++i) {
         data[offset++] = (byte)(Achievements.counters[i] & 255);
         data[offset++] = (byte)(Achievements.counters[i] >> 8 & 255);
         data[offset++] = (byte)(Achievements.counters[i] >> 16 & 255);
         data[offset++] = (byte)(Achievements.counters[i] >> 24 & 255);
      }

      int unlockedCount;
      if(Achievements.unlocked == null) {
         unlockedCount = 0;
      } else {
         unlockedCount = Achievements.unlocked.length;
      }

      data[offset++] = (byte)(unlockedCount & 255);
      data[offset++] = (byte)(unlockedCount >> 8 & 255);
      data[offset++] = (byte)(unlockedCount >> 16 & 255);
      data[offset++] = (byte)(unlockedCount >> 24 & 255);

      for(int i = 0; i < unlockedCount; ++i) {
         data[offset++] = (byte)(Achievements.unlocked[i] & 255);
         data[offset++] = (byte)(Achievements.unlocked[i] >> 8 & 255);
         data[offset++] = (byte)(Achievements.unlocked[i] >> 16 & 255);
         data[offset++] = (byte)(Achievements.unlocked[i] >> 24 & 255);
      }

      Storage.write(data);
   }

   /**
    * Returns true only when every field parsed. It returns false when Storage.read gives null or
    * when any step throws, such as an index past the end of a truncated record or a negative array
    * size from a corrupt count.
    */
   public static boolean loadCache() {
      byte[] data = Storage.read();
      boolean loaded;
      if(data == null) {
         loaded = false;
      } else {
         loaded = false;
         // Fields are assigned as they are parsed, so a failure part way leaves the earlier fields
         // already overwritten even though false is returned.
         try {
            // Each int is rebuilt from four bytes. Masking after the shift drops the sign
            // extension of Java's signed bytes, so a byte 0xFF at data[1] contributes 0xFF00, not
            // -256.
            Offsets.offsetX = (data[0] & 255) + (data[1] << 8 & 0xff00) + (data[2] << 16 & 16711680) + (data[3] << 24 & -16777216);
            Offsets.offsetY = (data[4] & 255) + (data[5] << 8 & 0xff00) + (data[6] << 16 & 16711680) + (data[7] << 24 & -16777216);
            Achievements.highest = (data[8] & 255) + (data[9] << 8 & 0xff00) + (data[10] << 16 & 16711680) + (data[11] << 24 & -16777216);
            Achievements.lowest = (data[12] & 255) + (data[13] << 8 & 0xff00) + (data[14] << 16 & 16711680) + (data[15] << 24 & -16777216);
            Flags.flagsB = data[16];
            Flags.flagsA = data[17];
            Flags.flagsC = data[18];
            // Any value other than exactly 1 reads as disabled.
            VibrationSupport.vibrationEnabled = data[19] == 1;
            int counterCount = (data[20] & 255) + (data[21] << 8 & 0xff00) + (data[22] << 16 & 16711680) + (data[23] << 24 & -16777216);
            int offset = 24;
            // The array is replaced before its elements are read, so a short record leaves a new
            // zero-filled array behind.
            Achievements.counters = new int[counterCount];
            if(counterCount > 0) {
               for(int i = 0; i < counterCount; ++i) {
                  Achievements.counters[i] = (data[i * 4 + 24] & 255) + (data[i * 4 + 24 + 1] << 8 & 0xff00)
                        + (data[i * 4 + 24 + 2] << 16 & 16711680) + (data[i * 4 + 24 + 3] << 24 & -16777216);
               }

               // The unlocked count follows directly after the counters; 3 counters put it at
               // offset 36, and with none it stays at 24.
               offset = counterCount * 4 + 24;
            }

            int unlockedCount = (data[offset] & 255) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 16711680)
                  + (data[offset + 3] << 24 & -16777216);
            offset += 4;
            Achievements.unlocked = new int[unlockedCount];
            if(unlockedCount > 0) {
               for(int i = 0; i < unlockedCount; ++i) {
                  Achievements.unlocked[i] = (data[i * 4 + offset] & 255) + (data[i * 4 + offset + 1] << 8 & 0xff00)
                        + (data[i * 4 + offset + 2] << 16 & 16711680) + (data[i * 4 + offset + 3] << 24 & -16777216);
               }
            }

            loaded = true;
         } catch (Exception e) {
            loaded = false;
         }
      }

      return loaded;
   }
}
