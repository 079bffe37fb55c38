/*
 * Produces a stream of spawn types by playing stored patterns one value at a time. When the
 * running count reaches the end of the current pattern, nextSpawn picks a new one. It may first
 * advance one difficulty stage, then rolls a percentage to choose set A, B or C by that stage's
 * weights, and finally picks a random pattern within the set. count keeps growing across patterns,
 * so later stages weight sets B and C more heavily.
 */
package app.game;

import app.data.DataReader;
import app.locale.RandomSource;

public final class SpawnSequencer {
	// Rows of four: start count, then percentages for pattern sets A, B and C; -1 ends the table
	private static int[] levelTable = new int[] { 0, 100, 0, 0, 30, 80, 20, 0,
			60, 60, 20, 20, 90, 50, 30, 20, 120, 40, 40, 20, 150, 40, 30, 30,
			180, 30, 40, 30, 210, 20, 30, 50, 240, 10, 40, 50, 270, 10, 30, 60,
			300, 0, 40, 60, 330, 0, 20, 80, 360, 0, 0, 100, -1 };

	private int count;
	private int total;
	private int step;
	private int index;
	private int mode;
	private int stage;

	private IntList[] patternsA;
	private IntList[] patternsB;
	private IntList[] patternsC;

	public SpawnSequencer() {
		super();
		count = 0;
		total = 0;
		step = 0;
		index = 0;
		mode = 0;
		stage = 0;
		patternsA = buildTables(DataReader.readShorts((short) 9960));
		patternsB = buildTables(DataReader.readShorts((short) -31824));
		patternsC = buildTables(DataReader.readShorts((short) 14414));
	}

	private static IntList[] buildTables(short[] data) {
		final IntList[] lists = new IntList[data.length];

		for (int i = 0; i < data.length; i++) {
			lists[i] = IntList.load(data[i]);
		}

		return lists;
	}

	public final int nextSpawn() {
		int slot;

		if (count >= total) {
			int offset = stage << 2;

			// Advances at most one stage per new pattern, and never onto the -1 terminator; at
			// stage 0, for example, a count of 31 moves to the row starting at 30.
			if ((count > SpawnSequencer.levelTable[offset + 4])
					&& (SpawnSequencer.levelTable[offset + 4] >= 0)) {
				stage++;
				offset += 4;
			}

			final int r = RandomSource.nextWord() * 100 >> 16;

			// The weights are cumulative: in row {30, 80, 20, 0}, r below 80 picks A, 80 to 99
			// picks B, and C is never chosen.
			if (r < SpawnSequencer.levelTable[offset + 1]) {
				mode = 0;
			} else {
				if (r < SpawnSequencer.levelTable[offset + 1]
						+ SpawnSequencer.levelTable[offset + 2]) {
					mode = 1;
				} else {
					mode = 2;
				}
			}

			int slots;
			switch (mode) {
			case 0:
				slots = patternsA.length;
				break;
			case 1:
				slots = patternsB.length;
				break;
			case 2:
				slots = patternsC.length;
				break;
			default:
				slots = 0;
				break;
			}

			// Scales a random word by the size of the chosen set to get the pattern index.
			index = (slots * RandomSource.nextWord() >> 16);

			switch (mode) {
			case 0:
				// total marks the count at which this pattern runs out.
				total += patternsA[index].size();
				break;
			case 1:
				total += patternsB[index].size();
				break;
			case 2:
				total += patternsC[index].size();
				break;
			}

			step = 0;
		}

		switch (mode) {
		case 0:
			slot = patternsA[index].get(step);
			break;
		case 1:
			slot = patternsB[index].get(step);
			break;
		case 2:
			slot = patternsC[index].get(step);
			break;
		default:
			slot = 0;
			break;
		}

		count++;
		step++;

		return slot;
	}
}
