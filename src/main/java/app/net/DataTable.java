/*
 * Sends HTTP POST requests and loads int tables from tagged DataTables records, with
 * bounds-checked reads. post wraps the body in a PostTask, starts it on a new HttpRequest and
 * returns that request at once.
 */
package app.net;

import c.a.a.a.a.HttpRequest;

public final class DataTable {
   private int[] values;

   public DataTable() {
   }

   private DataTable(int size) {
      this.values = new int[size];
   }

   /**
    * The body is encoded with the platform default charset, and contentType reaches PostTask as
    * its third argument.
    */
   public static HttpRequest post(String url, String body, String contentType) {
      byte[] bytes = body.getBytes();
      HttpRequest request = new HttpRequest();
      request.start(new PostTask(url, bytes, contentType, null));
      return request;
   }

   /**
    * Uses the same record layout as PackedTable.load. Tag 0 sets the size, tag 1 fills the values
    * only when the length is four bytes per entry, and tag 2 ends. A mismatched length stops
    * reading with zeros left in place, and a failed open returns null.
    */
   public static DataTable load(short id) {
      DataTable table;
      if(b.a.a.a.e.DataTables.open(id)) {
         boolean done = false;
         table = null;
         boolean valid = true;

         while(valid && !done) {
            int tag = b.a.a.a.e.DataTables.readInt();
            int length = b.a.a.a.e.DataTables.readInt();
            switch(tag) {
            case 0:
               table = new DataTable(b.a.a.a.e.DataTables.readInt());
               break;
            case 1:
               if(length == table.values.length * 4) {
                  for(int index = 0; index < table.values.length; ++index) {
                     table.values[index] = b.a.a.a.e.DataTables.readInt();
                     // the lowest bit of each stored value is replaced by a random bit
                     table.values[index] &= -2;
                     table.values[index] |= app.data.RandomSource.nextInt() & 1;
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
    * Any index outside the table returns 0.
    */
   public final int get(int index) {
      return index >= 0 && index < this.values.length?this.values[index]:0;
   }
}
