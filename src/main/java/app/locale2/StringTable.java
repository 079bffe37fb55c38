/*
 * Serves localized strings from one cached block at a time, read from a BitStream opened with the
 * key set by reset. An index packs the block number in its upper 16 bits and the entry in its
 * lower 16 bits. Asking for a different block reads that block's entries from the stream and
 * replaces the cache.
 */
package app.locale2;

import app.game.engine.core.resource.BitStream;

public final class StringTable {
    private static String[] strings;
    private static short key;
    /**
     * The block currently held in strings. A value of -1 means nothing is cached, so the next
     * getString loads a block.
     */
    private static int blockIndex = -1;

    public static String getString(int stringIndex) {
        // For example, index 0x00020005 gives block 2 here and entry 5 in the final lookup.
        int block = stringIndex >> 16;
        if (blockIndex != block && block != blockIndex) {
            boolean wasEnabled = BitStream.enabled;
            // The enabled flag is cleared only around open and is then restored to its prior
            // value, so other users of BitStream see it unchanged.
            BitStream.enabled = false;
            if (!BitStream.open(key)) {
                strings = null;
            }
            BitStream.enabled = wasEnabled;
            // Header: encoding flag, block count
            int encoding = BitStream.readVarint();
            int langCount = BitStream.readVarint();
            if (block < langCount) {
                // The table starts with one offset per block at position block*2. The block's data
                // is then found from that offset and from the number of blocks after this one.
                BitStream.seek(block * 2);
                int blockOffset = BitStream.readInt();
                BitStream.seek((langCount - block - 1) * 2 + blockOffset);
                int stringCount = BitStream.readInt();
                int[] lengths = new int[stringCount];
                strings = new String[stringCount];
                blockIndex = block;
                for (int i = 0; i < stringCount; i++) {
                    // Each entry header is a pair, and its first value is the string's length in
                    // characters.
                    lengths[i] = BitStream.readInt();
                    BitStream.readInt(); // second value of each entry is unused
                }
                for (int j = 0; j < stringCount; j++) {
                    char[] chars = new char[lengths[j]];
                    // Encoding 1 stores each character as a varint; any other value stores each
                    // character as a readInt value, cast to char.
                    if (encoding == 1) {
                        for (int k = 0; k < lengths[j]; k++) {
                            chars[k] = (char) BitStream.readVarint();
                        }
                    } else {
                        for (int k = 0; k < lengths[j]; k++) {
                            chars[k] = (char) BitStream.readInt();
                        }
                    }
                    String str = String.valueOf(chars);
                    strings[j] = str;
                }
            }
        }
        // Only the lower 16 bits select the entry, so an entry number at or beyond the block's
        // size throws ArrayIndexOutOfBoundsException.
        return strings[stringIndex & 0xFFFF];
    }

    /**
     * Drops the cache and sets a new stream key; nothing is read until the next getString call.
     */
    public static void reset(short newKey) {
        strings = null;
        blockIndex = -1;
        key = newKey;
    }
}
