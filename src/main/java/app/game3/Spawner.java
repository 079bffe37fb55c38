/*
 * Produces a stream of effect types by playing back patterns picked at random from three groups of
 * PackedTables. The odds for each group come from a phase table keyed by how many values have been
 * produced so far.
 */
package app.game3;

import c.a.a.a.e.BitStream;
import app.locale2.Random;

public final class Spawner {
   // rows of four: starting tick, then the chances in percent of the three pattern groups; -1 ends the table
   private static int[] phases = new int[]{0, 100, 0, 0, 30, 80, 20, 0, 60, 60, 20, 20, 90, 50, 30, 20, 120, 40, 40, 20, 150, 40, 30, 30, 180, 30, 40, 30, 210, 20, 30, 50, 240, 10, 40, 50, 270, 10, 30, 60, 300, 0, 40, 60, 330, 0, 20, 80, 360, 0, 0, 100, -1};
   private int tick = 0;
   private int patternEnd = 0;
   private int patternPos = 0;
   private int pattern = 0;
   private int kind = 0;
   private int phase = 0;
   private PackedTable[] types = toTypes(BitStream.readShorts((short)9960));
   private PackedTable[] mixedTypes = toTypes(BitStream.readShorts((short)-31824));
   private PackedTable[] hardTypes = toTypes(BitStream.readShorts((short)14414));

   public final int next() {
      int value;
      if(this.tick >= this.patternEnd) {
         // A new pattern is picked only once the current one is used up. The phase moves at most
         // one row per pick, and only while the next row's start is not -1 and tick is past it.
         int row = this.phase << 2;
         if(this.tick > phases[row + 4] && phases[row + 4] >= 0) {
            ++this.phase;
            row += 4;
         }

         // The roll is nextFraction scaled by 100 and compared against running totals of the
         // chances. In the row 30, 80, 20, 0, a roll of 85 is past 80 but under 100, so group 1 is
         // used.
         if((value = Random.nextFraction() * 100 >> 16) < phases[row + 1]) {
            this.kind = 0;
         } else if(value < phases[row + 1] + phases[row + 2]) {
            this.kind = 1;
         } else {
            this.kind = 2;
         }

         switch(this.kind) {
         case 0:
            value = this.types.length;
            break;
         case 1:
            value = this.mixedTypes.length;
            break;
         case 2:
            value = this.hardTypes.length;
            break;
         default:
            value = 0;
         }

         // The pattern index is drawn the same way over the group's table count. patternEnd then
         // grows by that table's size, so the next pick comes after exactly that many values.
         this.pattern = Random.nextFraction() * value >> 16;
         switch(this.kind) {
         case 0:
            this.patternEnd += this.types[this.pattern].size();
            break;
         case 1:
            this.patternEnd += this.mixedTypes[this.pattern].size();
            break;
         case 2:
            this.patternEnd += this.hardTypes[this.pattern].size();
         }

         this.patternPos = 0;
      }

      // Values come from the chosen table in order, one per call.
      value = 0;
      switch(this.kind) {
      case 0:
         value = this.types[this.pattern].get(this.patternPos);
         break;
      case 1:
         value = this.mixedTypes[this.pattern].get(this.patternPos);
         break;
      case 2:
         value = this.hardTypes[this.pattern].get(this.patternPos);
      }

      ++this.tick;
      ++this.patternPos;
      return value;
   }

   private static PackedTable[] toTypes(short[] ids) {
      PackedTable[] tables = new PackedTable[ids.length];

      for(int index = 0; index < ids.length; ++index) {
         tables[index] = PackedTable.load(ids[index]);
      }

      return tables;
   }
}
