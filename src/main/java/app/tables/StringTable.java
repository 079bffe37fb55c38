/*
 * Decodes strings from a DataCodec resource chosen by key and caches one block at a time.
 * getString reloads only when the id names a different block, and setKey clears the cache.
 */
package app.tables;

import app.io.DataCodec;

public final class StringTable {
	private static short key;
	private static String[] strings;
	private static int block = -1;

	// the high 16 bits of an id select the block, the low 16 bits the string in it
	public static String getString(int id) {
		// For example, id 0x00020005 reads block 2, string 5.
		int targetBlock = id >> 16;

		if (block != targetBlock) {
			if (targetBlock != block) {
				// DataCodec.enabled is turned off during begin and restored afterwards.
				boolean previousCodecState = DataCodec.enabled;
				DataCodec.enabled = false;
				if (!DataCodec.begin(key)) {
					strings = null;
				}
				DataCodec.enabled = previousCodecState;

				// The header is a format word (1 means 16-bit chars, otherwise 8-bit), followed by
				// the block count.
				int dataOffset = DataCodec.readWord();
				int blockCount = DataCodec.readWord();
				if (targetBlock < blockCount) {
					DataCodec.seek(targetBlock << 1);
					// Skips the rest of the block table; the byte read between the two seeks is
					// added to the jump.
					DataCodec.seek((blockCount - targetBlock - 1 << 1) + DataCodec.readByte());

					int stringCount = DataCodec.readByte();
					int[] lengths = new int[stringCount];
					strings = new String[stringCount];
					block = targetBlock;

					for (int i = 0; i < stringCount; i++) {
						lengths[i] = DataCodec.readByte();
						// Each entry is a length byte followed by a byte that is read and
						// discarded.
						DataCodec.readByte();
					}

					for (int i = 0; i < stringCount; i++) {
						char[] buf = new char[lengths[i]];
						if (dataOffset == 1) {
							for (int k = 0; k < lengths[i]; k++) {
								buf[k] = (char) DataCodec.readWord();
							}
						}
						else {
							for (int k = 0; k < lengths[i]; k++) {
								buf[k] = (char) DataCodec.readByte();
							}
						}
						String stringContent = String.valueOf(buf);

						strings[i] = stringContent;
					}
				}
			}
		}

		return strings[id & 0xFFFF];
	}

	public static void setKey(short newKey) {
		strings = null;
		block = -1;
		key = newKey;
	}
}
