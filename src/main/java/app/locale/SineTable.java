/*
 * Lazily loads a 360-entry sine table from a resource and builds a cosine table from it. init must
 * run before sin or cos, and arguments must be whole degrees from 0 to 359.
 */
package app.locale;

import app.data.DataReader;

public final class SineTable {
	private static int[] sinTable;
	private static int[] cosTable;

	public static int sin(int arg) {
		return sinTable[arg];
	}

	public static void init() {
		if (sinTable == null) {
			cosTable = new int[360];
			sinTable = new int[360];

			DataReader.open((short) 31687);

			// The second table is the first one shifted by 90 degrees
			for (int i = 0; i < 360; i++) {
				sinTable[i] = DataReader.readShort() << 2;
				// Each stored short is multiplied by 4; cosTable[90] receives sinTable[0].
				cosTable[(i + 90) % 360] = sinTable[i];
			}
		}
	}

	public static int cos(int arg) {
		return cosTable[arg];
	}
}
