/*
 * Builds 360-entry per-degree sine and cosine tables once from a DataCodec resource, multiplying
 * each value by 4; cos entry (i + 90) mod 360 copies sine entry i.
 */
package app.tables;

import app.io.DataCodec;

public final class TrigTable {
	private static int[] cosTable;
	private static int[] sinTable;

	public static void initTables() {
		if (sinTable == null) {
			cosTable = new int[360];
			sinTable = new int[360];

			DataCodec.begin((short) 31687);

			for (int i = 0; i < 360; i++) {
				sinTable[i] = DataCodec.readValue() << 2;
				cosTable[((i + 90) % 360)] = sinTable[i];
			}
		}
	}

	/**
	 * angle must be in 0..359, and initTables must have run first.
	 */
	public static int sin(int angle) {
		return sinTable[angle];
	}

	public static int cos(int angle) {
		return cosTable[angle];
	}
}
