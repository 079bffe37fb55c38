/*
 * Loads localized strings from the resource selected by key, one block at a time, and caches only
 * the last block read. An index packs the block number in its upper 16 bits and the entry in its
 * lower 16. setKey drops the cache, so the next lookup reads from the new resource.
 */
package app.util;

import app.io.ResourceReader;

public final class StringTable {
    private static String[] strings;
    private static short key;
    private static int loadedBlock = -1;

    public static String getString(int index) {
        // Example: index 0x00030007 reads entry 7 of block 3.
        int block = index >> 16;
        if (loadedBlock != block) {
            if (block != loadedBlock) {
                boolean wasEnabled = ResourceReader.strict;
                ResourceReader.strict = false;
                // strict is switched off only around open and restored right after.
                if (!ResourceReader.open(key)) strings = null;
                ResourceReader.strict = wasEnabled;
                int wide = ResourceReader.readUnsignedByte();
                int blockCount = ResourceReader.readUnsignedByte();
                if (block < blockCount) {
                    // The header holds one 2-byte offset per block; this skips to the wanted
                    // offset, then past the rest of the table plus that offset, to reach the
                    // block's entry count.
                    ResourceReader.skip(block * 2);
                    int blockOffset = ResourceReader.readUnsignedShort();
                    ResourceReader.skip((blockCount - block - 1) * 2 + blockOffset);
                    int count = ResourceReader.readUnsignedShort();
                    int[] lengths = new int[count];
                    strings = new String[count];
                    loadedBlock = block;
                    for (int i = 0; i < count; i++) {
                        lengths[i] = ResourceReader.readUnsignedShort();
                        ResourceReader.readUnsignedShort(); // second value of each entry is not used
                    }
                    for (int i = 0; i < count; i++) {
                        char[] chars = new char[lengths[i]];
                        // A first header byte of 1 means one byte per character; any other value
                        // means two.
                        if (wide == 1) {
                            for (int j = 0; j < lengths[i]; j++) {
                                chars[j] = (char) ResourceReader.readUnsignedByte();
                            }
                        } else {
                            for (int j = 0; j < lengths[i]; j++) {
                                chars[j] = (char) ResourceReader.readUnsignedShort();
                            }
                        }
                        String str = String.valueOf(chars);
                        strings[i] = str;
                    }
                }
            }
        }
        return strings[index & 0xFFFF];
    }

    public static void setKey(short newKey) {
        strings = null;
        loadedBlock = -1;
        key = newKey;
    }
}
