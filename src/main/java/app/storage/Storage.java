package app.storage;

import android.content.Context;
import dk.progressivemedia.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The save slot: one blob kept as savegame.bin in the app's files.
 */
public final class Storage {
    private static final String FILE = "savegame.bin";

    /** The stored blob, or null if nothing is stored or it cannot be read. */
    public static byte[] read() {
        try {
            InputStream in = PMActivity.instance.openFileInput(FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Replaces the stored blob with data; errors are ignored. */
    public static void write(byte[] data) {
        try {
            OutputStream out = PMActivity.instance.openFileOutput(FILE, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
        }
    }
}
