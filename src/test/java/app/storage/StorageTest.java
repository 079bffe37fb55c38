/*
 * Checks the two storage paths: Storage holds one save blob that each write replaces, and
 * DataWriter and DataReader write and read typed values in a named file, with DataReader.open
 * returning null while the file is missing.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.io.DataReader;
import app.io.DataWriter;
import com.soldefen.hugoretromania.android.all.PMGameActivity;
import dk.progressivemedia.android.PMActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Before
    public void setUp() {
        // Storage and the file readers are used with this activity set in PMActivity.instance; it
        // is built but not created.
        PMActivity.instance = Robolectric.buildActivity(PMGameActivity.class).get();
    }

    @Test
    public void saveSlotKeepsTheLastBlob() {
        assertNull(Storage.read());
        Storage.write(new byte[] { 1, 2, 3, 4 });
        // The shorter second blob fully replaces the first, so no bytes of the four-byte one
        // remain.
        Storage.write(new byte[] { 9, -1 });
        assertArrayEquals(new byte[] { 9, -1 }, Storage.read());
    }

    @Test
    public void profileFileReadsBackWhatWasWritten() {
        assertNull(DataReader.open("pmprofiles.bin"));
        DataWriter w = DataWriter.open("pmprofiles.bin");
        w.writeShort((short) -2);
        w.writeString("p\u00e9");
        w.writeLong(1L << 40);
        w.close();
        DataReader r = DataReader.open("pmprofiles.bin");
        assertEquals(-2, r.readShort());
        assertEquals("p\u00e9", r.readString());
        assertEquals(1L << 40, r.readLong());
        // Past the end the reads give 0 and "", so counts read there end the loops.
        assertEquals(0, r.readShort());
        assertEquals("", r.readString());
        r.close();
    }
}
