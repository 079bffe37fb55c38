package app.io;

import android.content.Context;
import dk.progressivemedia.android.PMActivity;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a file in the app's files: big-endian values, strings as modified UTF-8. Errors are
 * ignored.
 */
public final class DataWriter {
    private final DataOutputStream out;

    private DataWriter(DataOutputStream out) {
        this.out = out;
    }

    /** Creates or replaces the file; null if it cannot be opened. */
    public static DataWriter open(String name) {
        try {
            return new DataWriter(new DataOutputStream(PMActivity.instance.openFileOutput(name, Context.MODE_PRIVATE)));
        } catch (IOException e) {
            return null;
        }
    }

    public void writeShort(short v) {
        try {
            out.writeShort(v);
        } catch (IOException e) {
        }
    }

    public void writeLong(long v) {
        try {
            out.writeLong(v);
        } catch (IOException e) {
        }
    }

    public void writeString(String s) {
        try {
            out.writeUTF(s);
        } catch (IOException e) {
        }
    }

    /** Flushes and closes the file. */
    public void close() {
        try {
            out.close();
        } catch (IOException e) {
        }
    }
}
