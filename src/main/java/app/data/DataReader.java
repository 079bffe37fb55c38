package app.data;

import dk.progressivemedia.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads records from the data pack in the assets, data.pac: a u16 record count, then one
 * { s16 id, u32 offset, u32 length } entry per record, offsets counted from the start of the
 * file. Everything is big-endian. There is one read position, moved by open and the reads.
 */
public final class DataReader {
    /** The record readIntArray reads. */
    static final short SPEED_TABLE_ID = 1;

    /** When true, opening an id the pack lacks throws. */
    public static boolean enabled;

    private static byte[] pack;
    private static int pos;
    private static int end;

    /** Reads the whole pack from the assets. */
    public static void init() {
        try {
            load(PMActivity.instance.getAssets().open("data.pac"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads the whole pack from the stream and closes it. */
    static void load(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        pack = out.toByteArray();
    }

    /**
     * Moves the read position to the first byte of record id. Returns false if the pack lacks
     * it; the record is then empty.
     */
    public static boolean open(short id) {
        pos = 0;
        int n = readUnsignedShort();
        for (int i = 0; i < n; i++) {
            short key = readShort();
            int offset = readInt();
            int length = readInt();
            if (key == id) {
                pos = offset;
                end = offset + length;
                return true;
            }
        }
        if (enabled) {
            throw new IllegalArgumentException("no record " + id);
        }
        pos = end = pack.length;
        return false;
    }

    /** Skips n bytes forward. */
    public static void skip(int n) {
        pos += n;
    }

    public static int readUnsignedByte() {
        return pack[pos++] & 0xFF;
    }

    public static byte readByte() {
        return pack[pos++];
    }

    public static int readUnsignedShort() {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    public static short readShort() {
        return (short) readUnsignedShort();
    }

    public static int readInt() {
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    /** Copies the next len bytes into dst from off. */
    public static void readBytes(byte[] dst, int off, int len) {
        System.arraycopy(pack, pos, dst, off, len);
        pos += len;
    }

    /** The whole record id as bytes; empty if the pack lacks it. */
    public static byte[] readBytes(short id) {
        open(id);
        byte[] b = new byte[end - pos];
        readBytes(b, 0, b.length);
        return b;
    }

    /** The whole record id as s16 values. */
    public static short[] readShorts(short id) {
        open(id);
        short[] s = new short[(end - pos) / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = readShort();
        }
        return s;
    }

    /** The speed table: record SPEED_TABLE_ID as s32 values. */
    public static int[] readIntArray() {
        open(SPEED_TABLE_ID);
        int[] a = new int[(end - pos) / 4];
        for (int i = 0; i < a.length; i++) {
            a[i] = readInt();
        }
        return a;
    }

    /** Swaps the bytes of v: the raw texture headers are little-endian. */
    public static short toShort(short v) {
        return Short.reverseBytes(v);
    }
}
