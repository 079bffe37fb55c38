/*
 * Loads an int table from tagged BitStream records and serves bounds-checked reads from it.
 */
package app.game3;

import c.a.a.a.e.BitStream;
import app.locale2.Random;

public final class PackedTable {
   private int[] values;

   private PackedTable(int size) {
      this.values = new int[size];
   }

   /**
    * Each record is a tag, then a byte length. Tag 0 creates the table with the next int as its
    * size, tag 1 fills it only if the length is four bytes per entry, and tag 2 stops. A
    * mismatched length ends reading and leaves the table zero-filled, and a failed open returns
    * null.
    */
   public static PackedTable load(short id) {
      PackedTable table;
      if(BitStream.open(id)) {
         boolean done = false;
         table = null;
         boolean valid = true;

         while(valid && !done) {
            int tag = BitStream.readInt();
            int length = BitStream.readInt();
            switch(tag) {
            case 0:
               table = new PackedTable(BitStream.readInt());
               break;
            case 1:
               if(length == table.values.length * 4) {
                  for(int index = 0; index < table.values.length; ++index) {
                     table.values[index] = BitStream.readInt();
                     // the lowest bit of each stored value is replaced by a random bit
                     table.values[index] &= -2;
                     table.values[index] |= Random.nextInt() & 1;
                  }

                  valid = true;
               } else {
                  valid = false;
               }
               break;
            case 2:
               done = true;
               break;
            default:
               break;
            }
         }
      } else {
         table = null;
      }

      return table;
   }

   public final int size() {
      return this.values.length;
   }

   /**
    * Any index outside the table, including a negative one, returns 0.
    */
   public final int get(int index) {
      return index >= 0 && index < this.values.length?this.values[index]:0;
   }
}
