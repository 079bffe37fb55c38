package app.effects.particles;

import app.data.DataCodec;
import app.tables.Random;

public final class RoadGenerator {

	/** Segment-kind constants. */
	private static final int KIND_STRAIGHT = 0;
	private static final int KIND_CURVE = 1;
	private static final int KIND_HILL = 2;
	/**
	 * Difficulty table: rows of [threshold, straight%, curve%, hill%],
	 * terminated by -1.
	 */
	private static int[] weightTable = { 0, 100, 0, 0, // stage 0
			30, 80, 20, 0, // stage 1
			60, 60, 20, 20, // stage 2
			90, 50, 30, 20, // stage 3
			120, 40, 40, 20, // stage 4
			150, 40, 30, 30, // stage 5
			180, 30, 40, 30, // stage 6
			210, 20, 30, 50, // stage 7
			240, 10, 40, 50, // stage 8
			270, 10, 30, 60, // stage 9
			300, 0, 40, 60, // stage 10
			330, 0, 20, 80, // stage 11
			360, 0, 0, 100, // stage 12
			-1 // sentinel
	};

	/** Total steps generated so far. */
	private int segmentCount;

	/** Step count at which the next segment is picked. */
	private int nextThreshold;

	/** Current step within the active segment. */
	private int segmentStep;

	/** Index into straightSegments/curveSegments/hillSegments. */
	private int segmentIndex;

	/** Pool the current segment comes from (KIND_*). */
	private int segmentKind;

	/** Current row in weightTable. */
	private int difficultyLevel;

	/** Decoded straight road segments. */
	private SegmentData[] straightSegments;

	/** Decoded curve road segments. */
	private SegmentData[] curveSegments;

	/** Decoded hill road segments. */
	private SegmentData[] hillSegments;
	/**
	 * weightTable rows give [threshold, straight%, curve%, hill%]. Each row's percentages sum to
	 * 100, and a -1 ends the table.
	 */
	public RoadGenerator() {
		segmentCount = 0;
		nextThreshold = 0;
		segmentStep = 0;
		segmentIndex = 0;
		segmentKind = KIND_STRAIGHT;
		difficultyLevel = 0;
		straightSegments = loadSegments(DataCodec.decodeShorts((short) 9960));
		curveSegments = loadSegments(DataCodec.decodeShorts((short) -31824));
		hillSegments = loadSegments(DataCodec.decodeShorts((short) 14414));
	}

	/**
	 * Entries line up one-to-one with the asset ids.
	 */
	private static SegmentData[] loadSegments(short[] ids) {
		SegmentData[] result = new SegmentData[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = SegmentData.parse(ids[i]);
		}
		return result;
	}

	/**
	 * Returns one step value per call. A new segment is chosen only when the steps of the current
	 * one are used up.
	 */
	public final int nextSegment() {
		if (segmentCount >= nextThreshold) {
			int level = difficultyLevel << 2;
			// Advances at most one row per new segment, and only past the next row's threshold. On
			// the last row level + 4 reads the -1, so the row index never passes 12.
			if (segmentCount > weightTable[level + 4] && weightTable[level + 4] >= 0) {
				level += 4;
				++difficultyLevel;
			}
			// Cumulative test. In row 2, picks below 60 give straight, 60–79 give curve and the
			// rest give hill.
			int pick = Random.nextFixed() * 100 >> 16;
			if (pick < weightTable[level + 1]) {
				segmentKind = KIND_STRAIGHT;
			} else if (pick < weightTable[level + 1] + weightTable[level + 2]) {
				segmentKind = KIND_CURVE;
			} else {
				segmentKind = KIND_HILL;
			}
			int poolSize;
			switch (segmentKind) {
			case KIND_STRAIGHT:
				poolSize = straightSegments.length;
				break;
			case KIND_CURVE:
				poolSize = curveSegments.length;
				break;
			case KIND_HILL:
				poolSize = hillSegments.length;
				break;
			default:
				poolSize = 0;
				break;
			}
			// Scales the 16.16 random fraction to an index in the chosen pool.
			segmentIndex = poolSize * Random.nextFixed() >> 16;
			switch (segmentKind) {
			case KIND_STRAIGHT:
				// Extending the threshold by the segment's length makes every step of the segment
				// play before the next pick.
				nextThreshold += straightSegments[segmentIndex].getLength();
				break;
			case KIND_CURVE:
				nextThreshold += curveSegments[segmentIndex].getLength();
				break;
			case KIND_HILL:
				nextThreshold += hillSegments[segmentIndex].getLength();
				break;
			}
			segmentStep = 0;
		}
		int y;
		switch (segmentKind) {
		case KIND_STRAIGHT:
			y = straightSegments[segmentIndex].heightAt(segmentStep);
			break;
		case KIND_CURVE:
			y = curveSegments[segmentIndex].heightAt(segmentStep);
			break;
		case KIND_HILL:
			y = hillSegments[segmentIndex].heightAt(segmentStep);
			break;
		default:
			y = 0;
			break;
		}
		++segmentCount;
		++segmentStep;
		return y;
	}
}
