package app.effects.particles;

import app.data.DataCodec;
import app.tables.Random;

/**
 * One road segment's step values, loaded from an asset and read back by step index.
 */
public final class SegmentData {

	/** Parsed values, one per step. */
	private int[] heights;

	private SegmentData(int blockCount) {
		heights = new int[blockCount];
	}

	/**
	 * Parses one segment from the binary asset.
	 *
	 * <p>
	 * The asset is a sequence of chunks, each starting with
	 * {int chunkType, int chunkSize}:
	 * 
	 * <pre>
	 *   type 0 — {int blockCount} → alloc heights[]
	 *   type 1 — blockCount ints → fill heights[]; rejected unless
	 *            chunkSize == blockCount * 4
	 *   type 2 — end marker
	 * </pre>
	 *
	 * @param assetId asset id for this segment
	 * @return parsed data, or {@code null} if the asset cannot be opened
	 */
	public static SegmentData parse(short assetId) {
		if (!DataCodec.open(assetId)) {
			return null;
		}
		SegmentData seg = null;
		boolean ok = true;
		boolean done = false;
		// Reads chunk headers until the end marker. A size mismatch stops parsing, and the segment
		// is returned with its heights still zero.
		while (ok && !done) {
			int type = DataCodec.readInt();
			int size = DataCodec.readInt();
			switch (type) {
			case 0: // allocate
				seg = new SegmentData(DataCodec.readInt());
				break;
			case 1: // block data
				if (size != seg.heights.length * 4) {
					ok = false;
				} else {
					for (int i = 0; i < seg.heights.length; ++i) {
						seg.heights[i] = DataCodec.readInt();

						// lowest bit is replaced by a random bit
						seg.heights[i] &= ~1;
						seg.heights[i] |= Random.nextInt() & 1;
					}
				}
				break;
			case 2: // end marker
				done = true;
				break;
			}
		}
		return seg;
	}

	public final int getLength() {
		return heights.length;
	}

	public final int heightAt(int index) {
		// Steps outside the segment read as 0 rather than throwing.
		return index >= 0 && index < heights.length ? heights[index] : 0;
	}
}
