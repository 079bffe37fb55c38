/*
 * Builds string-table records in memory, loads two of them under numeric ids through
 * DataReaderTest.loadPack, and checks that StringTable.init selects a table by id and getString
 * finds a string by chunk and index. The table written with 16-bit characters holds a character
 * above one byte, while the 8-bit table holds only characters below 256.
 */
package app.locale;

import static org.junit.Assert.assertEquals;

import app.data.DataReaderTest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringTableTest {
    /** A string table record (data.md B): format, chunk offsets, then each chunk's strings. */
    private static byte[] table(int format, String[]... chunks) throws IOException {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(blocks);
        int[] offsets = new int[chunks.length];
        for (int c = 0; c < chunks.length; c++) {
            // Offsets count from the start of the chunk blocks, not from the record: in the first
            // table chunk 0 takes 2 + 2*4 + 4*2 = 18 bytes, so chunk 1 sits at 18.
            offsets[c] = b.size();
            b.writeShort(chunks[c].length);
            for (String s : chunks[c]) {
                b.writeShort(s.length());
                b.writeShort(0);
            }
            for (String s : chunks[c]) {
                for (char ch : s.toCharArray()) {
                    if (format == 1) b.writeByte(ch); else b.writeChar(ch);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(format);
        out.writeByte(chunks.length);
        for (int o : offsets) {
            out.writeShort(o);
        }
        out.write(blocks.toByteArray());
        return bytes.toByteArray();
    }

    @Test
    public void looksUpStringsChunkByChunk() throws IOException {
        DataReaderTest.loadPack(new short[] { 1, 133, -9097 }, new byte[4],
                table(2, new String[] { "a0", "a1" }, new String[] { "b0", "\u00e9\u0142" }),
                table(1, new String[] { "x" }, new String[] { "y", "z\u00e9" }));
        StringTable.init((short) 133);
        // 0x10001 asks for chunk 1, string 1, which is the table's last string.
        assertEquals("\u00e9\u0142", StringTable.getString(0x10001));
        assertEquals("a0", StringTable.getString(0));
        StringTable.init((short) -9097);
        assertEquals("z\u00e9", StringTable.getString(0x10001));
    }
}
