/*
 * Tests DataReader on packs built in memory by loadPack, which writes a record count, a ten-byte
 * index entry per record and then the record bytes, and hands the stream to DataReader.load. The
 * tests check the signed and unsigned reads at each width, that whole-record loaders return
 * exactly one record's bytes, and how a missing id behaves with and without the enabled flag.
 * loadPack is public so other tests can feed their own records through it.
 */
package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataReaderTest {
    /** Builds a pack of the given records (data.md C) and loads it into DataReader. */
    public static void loadPack(short[] ids, byte[]... records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(ids.length);
        // Records start after the header: 2 bytes for the count plus 10 per entry (2 id, 4 offset,
        // 4 length); for records of 3 and 10 bytes the offsets are 22 and 25.
        int offset = 2 + ids.length * 10;
        for (int i = 0; i < ids.length; i++) {
            out.writeShort(ids[i]);
            out.writeInt(offset);
            out.writeInt(records[i].length);
            offset += records[i].length;
        }
        // records must match ids in number and order, since the data is written in the order the
        // offsets assumed.
        for (byte[] r : records) {
            out.write(r);
        }
        DataReader.load(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * Ten bytes, enough for one read of each width in order: 1 + 1 + 2 + 2 + 4.
     */
    private static final byte[] VALUES = { (byte) 0xFF, (byte) 0x80, (byte) 0xFF, (byte) 0xFE,
            (byte) 0x80, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE };

    @Test
    public void readsEachWidthBigEndianWithItsSign() throws IOException {
        // Record 7 sits before the one read, so reads must start at that record's own offset; a
        // negative id is still a valid short id.
        loadPack(new short[] { 7, -300 }, new byte[] { 1, 2, 3 }, VALUES);
        assertTrue(DataReader.open((short) -300));
        assertEquals(255, DataReader.readUnsignedByte());
        assertEquals(-128, DataReader.readByte());
        assertEquals(65534, DataReader.readUnsignedShort());
        assertEquals(-32767, DataReader.readShort());
        assertEquals(-2, DataReader.readInt());
    }

    @Test
    public void wholeRecordLoadersReadTheRecordOnly() throws IOException {
        // Each record sits directly next to another, so a loader that read past its own length
        // would show up here.
        loadPack(new short[] { 5, DataReader.SPEED_TABLE_ID, 9 }, VALUES,
                new byte[] { 0, 0, 1, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF },
                new byte[] { 0x12, 0x34, (byte) 0xFF, (byte) 0xFF });
        assertArrayEquals(VALUES, DataReader.readBytes((short) 5));
        assertArrayEquals(new short[] { 0x1234, -1 }, DataReader.readShorts((short) 9));
        // readIntArray takes no id and is expected to read the record stored under SPEED_TABLE_ID,
        // whose eight bytes give two ints.
        assertArrayEquals(new int[] { 256, -1 }, DataReader.readIntArray());
    }

    @Test
    public void missingIdGivesAnEmptyRecordOrThrowsWhenEnabled() throws IOException {
        loadPack(new short[] { 5 }, VALUES);
        assertFalse(DataReader.open((short) 6));
        // With enabled off, a missing record reads as zero length rather than failing.
        assertEquals(0, DataReader.readShorts((short) 6).length);
        DataReader.enabled = true;
        try {
            DataReader.open((short) 6);
            // This AssertionError is not caught by the IllegalArgumentException handler, so
            // reaching it fails the test.
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        } finally {
            // enabled is static, so it is reset for the tests that run after this one.
            DataReader.enabled = false;
        }
    }
}
