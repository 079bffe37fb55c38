/*
 * Serves localised strings from a chunked resource chosen by init, keeping only the most recently
 * read chunk in memory. getString reloads when the requested chunk differs from the cached one.
 * init clears the cache so that the next lookup reads the new resource.
 */
package app.locale;

import app.data.DataReader;

public final class StringTable {
	private static String[] strings;
	private static short key;
	private static int lastChunk = -1;

	public static String getString(int id) {
		// High 16 bits select the chunk, low 16 bits the string inside it
		final int idx = id >> 16;

		if ((lastChunk != idx) && (idx != lastChunk)) {
			// The enabled flag is off only while open runs, then restored.
			boolean tmp = DataReader.enabled;
			DataReader.enabled = false;

			if (!DataReader.open(key)) {
				strings = null;
			}

			DataReader.enabled = tmp;

			final boolean isShort = DataReader.readUnsignedByte() == 1;
			final int chunks = DataReader.readUnsignedByte();

			if (idx < chunks) {
				// Skips the offset entries before idx, reads entry idx, then skips the remaining
				// entries plus that offset. With 3 chunks and idx 1, it skips 2 bytes, reads the
				// offset v, then skips 2 + v bytes.
				DataReader.skip(idx * 2);
				DataReader.skip((chunks - idx - 1) * 2
						+ DataReader.readUnsignedShort());

				final int len = DataReader.readUnsignedShort();
				final int[] sizes = new int[len];
				strings = new String[len];

				lastChunk = idx;

				for (int i = 0; i < len; i++) {
					sizes[i] = DataReader.readUnsignedShort();
					// The second short of each pair is read and discarded.
					DataReader.readUnsignedShort();
				}

				for (int i = 0; i < len; i++) {
					final char[] s = new char[sizes[i]];

					// Characters take one byte each when the header flag is 1, and two bytes
					// otherwise.
					if (isShort) {
						for (int k = 0; k < sizes[i]; k++) {
							s[k] = (char) DataReader.readUnsignedByte();
						}
					} else {
						for (int k = 0; k < sizes[i]; k++) {
							s[k] = (char) DataReader.readUnsignedShort();
						}
					}

					strings[i] = String.valueOf(s);
				}
			}
		}

		// An id of 0x00020005 returns string 5 of chunk 2.
		return strings[id & 0xffff];
	}

	public static void init(short key) {
		strings = null;
		lastChunk = -1;
		StringTable.key = key;
	}
}
