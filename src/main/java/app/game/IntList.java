/*
 * Holds a fixed-size int array loaded from a tagged data resource, and parses a growable int array
 * from an XML reader. load returns null when the resource cannot be opened or holds no size
 * record. get returns 0 for any index out of range.
 */
package app.game;

import app.data.DataReader;
import app.locale.RandomSource;

public final class IntList {
	private int[] values;

	public IntList() {
		super();
	}

	private IntList(int size) {
		values = new int[size];
	}

	public static IntList load(short key) {
		IntList list = null;
		int type;
		int len;
		boolean running = true;
		boolean done = false;

		if (DataReader.open(key)) {
			// Tagged records: 0 = size, 1 = values, 2 = end
			while (running && !done) {
				type = DataReader.readInt();
				len = DataReader.readInt();

				switch (type) {
				case 0:
					list = new IntList(DataReader.readInt());
					break;

				case 1:
					// The values record must hold exactly four bytes per entry; otherwise reading
					// stops and the list keeps its zero-filled array.
					if (len != list.values.length * 4) {
						running = false;
					} else {
						for (int i = 0; i < list.values.length; i++) {
							list.values[i] = DataReader.readInt();
							// The lowest bit of each stored value is replaced with a random bit.
							list.values[i] &= ~1;
							list.values[i] |= RandomSource.nextShort() & 1;
						}
					}
					break;

				case 2:
					done = true;
					break;
				}
			}
		}

		return list;
	}

	public static int[] parseList(app.xml.XmlReader iterator) {
		final int[] result;

		if (iterator == null) {
			result = new int[0];
		} else {
			int[] values = new int[10];
			int len = 0;

			while (iterator.hasNext()) {
				// Capacity doubles when full: 25 items grow it from 10 to 20 to 40, then are
				// copied into an array of exactly 25, while exactly 10 items are returned without
				// a copy.
				if (len == values.length) {
					final int[] temp = new int[values.length * 2];
					for (int i = 0; i < values.length; i++) {
						temp[i] = values[i];
					}
					values = temp;
				}

				values[len++] = Integer.parseInt(iterator.getText());
			}

			if (len < values.length) {
				result = new int[len];
				for (int i = 0; i < len; i++) {
					result[i] = values[i];
				}
			} else {
				result = values;
			}
		}

		return result;
	}

	public final int size() {
		return values.length;
	}

	public final int get(int i) {
		return (i < 0 || i >= values.length) ? 0 : values[i];
	}
}
