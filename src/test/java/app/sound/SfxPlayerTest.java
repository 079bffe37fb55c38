/*
 * Loads a 31-entry short table under id 50, turns sound effects on, and checks that disabling
 * SfxPlayer clears every pending instance of effect 20 and that findSound returns -1 with the flag
 * off.
 */
package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.DataReaderTest;
import app.net.Network;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SfxPlayerTest {
    @Test
    public void effectPlaysUntilDisableStopsEveryInstance() throws IOException {
        byte[] table = new byte[62];
        for (int i = 0; i < 31; i++) {
            // Only the low byte of each big-endian short is set, giving the values 100 to 130.
            table[i * 2 + 1] = (byte) (100 + i);
        }
        DataReaderTest.loadPack(new short[] { 50 }, table);
        Network.setKey((short) 50);
        Flags.setFlag(0x1, true);
        SfxPlayer.enable();
        // More instances than there are effect indices, so stopping by handle would miss some.
        for (int i = 0; i < 40; i++) {
            assertTrue(SfxPlayer.findSound(20) >= 0);
        }
        assertTrue(Network.hasPending(20));
        SfxPlayer.disable();
        assertFalse(Network.hasPending(20));
        Flags.setFlag(0x1, false);
        assertEquals(-1, SfxPlayer.findSound(20));
    }
}
