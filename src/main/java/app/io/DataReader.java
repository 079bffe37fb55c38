package app.io;

import dk.progressivemedia.android.PMActivity;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a file of the app's files as DataWriter wrote it. After an error the reads give 0 or "".
 */
public final class DataReader {
    private final DataInputStream in;

    private DataReader(DataInputStream in) {
        this.in = in;
    }

    /** Opens the file; null if it is missing. */
    public static DataReader open(String name) {
        try {
            return new DataReader(new DataInputStream(PMActivity.instance.openFileInput(name)));
        } catch (IOException e) {
            return null;
        }
    }

    public short readShort() {
        try {
            return in.readShort();
        } catch (IOException e) {
            return 0;
        }
    }

    public long readLong() {
        try {
            return in.readLong();
        } catch (IOException e) {
            return 0;
        }
    }

    public String readString() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            return "";
        }
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
