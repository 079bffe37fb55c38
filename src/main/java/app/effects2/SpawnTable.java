/*
 * Produces an endless stream of values by playing whole Segments chosen at random from three
 * groups loaded at construction. When the current segment is used up, nextValue picks a group
 * using the active chanceTable row, picks a segment within it uniformly and plays it from position
 * 0. total is the running sum of the chosen segment sizes, so a new pick happens exactly when
 * produced catches up with it.
 */
package app.effects2;

import app.game.main.engine.data.DataReader;
import app.util.LcgRandom;

public final class SpawnTable {
    // Rows of four: produced-count threshold, low and mid chances in percent, then the rest; -1 ends the table
    private static int[] chanceTable = new int[]{0, 100, 0, 0, 30, 80, 20, 0, 60, 60, 20, 20, 90, 50, 30, 20, 120, 40, 40, 20, 150, 40, 30, 30, 180, 30, 40, 30, 210, 20, 30, 50, 240, 10, 40, 50, 270, 10, 30, 60, 300, 0, 40, 60, 330, 0, 20, 80, 360, 0, 0, 100, -1};
    private int produced;
    private int total;
    private int segmentPosition;
    private int segmentIndex;
    private int currentSet;
    private int tableIndex;
    private Segment[] lowSegments;
    private Segment[] midSegments;
    private Segment[] highSegments;

    public SpawnTable() {
        this.produced = 0;
        this.total = 0;
        this.segmentPosition = 0;
        this.segmentIndex = 0;
        this.currentSet = 0;
        this.tableIndex = 0;
        this.lowSegments = loadSegments(DataReader.loadShortArray((short) 9960));
        this.midSegments = loadSegments(DataReader.loadShortArray((short) -31824));
        this.highSegments = loadSegments(DataReader.loadShortArray((short) 14414));
    }

    private static Segment[] loadSegments(short[] segmentIds) {
        Segment[] segments = new Segment[segmentIds.length];

        for(int index = 0; index < segmentIds.length; ++index) {
            segments[index] = Segment.load(segmentIds[index]);
        }

        return segments;
    }

    public final int nextValue() {
        if(this.produced >= this.total) {
            int baseIndex = this.tableIndex << 2;
            // Moves at most one row per pick, and only once produced exceeds the next row's
            // threshold. The -1 terminator keeps it on the last row. At produced 31 the row with
            // threshold 30 becomes active, giving 80 low and 20 mid.
            if(this.produced > chanceTable[baseIndex + 4] && chanceTable[baseIndex + 4] >= 0) {
                ++this.tableIndex;
                baseIndex += 4;
            }

            // roll is nextFraction scaled by 100 and shifted right 16. Below the low chance it
            // picks group 0, below low plus mid it picks group 1, and otherwise group 2. With the
            // row 60, 60, 20, 20, a roll of 70 picks group 1.
            int roll = LcgRandom.nextFraction() * 100 >> 16;
            if(roll < chanceTable[baseIndex + 1]) {
                this.currentSet = 0;
            } else if(roll < chanceTable[baseIndex + 1] + chanceTable[baseIndex + 2]) {
                this.currentSet = 1;
            } else {
                this.currentSet = 2;
            }

            int length;
            switch(this.currentSet) {
                case 0:
                    length = this.lowSegments.length;
                    break;
                case 1:
                    length = this.midSegments.length;
                    break;
                case 2:
                    length = this.highSegments.length;
                    break;
                default:
                    length = 0;
            }

            // Scales the 16-bit fraction by the group length to get an index. A fraction of 32768
            // with 6 segments gives index 3.
            this.segmentIndex = length * LcgRandom.nextFraction() >> 16;
            switch(this.currentSet) {
                case 0:
                    this.total += this.lowSegments[this.segmentIndex].size();
                    break;
                case 1:
                    this.total += this.midSegments[this.segmentIndex].size();
                    break;
                case 2:
                    this.total += this.highSegments[this.segmentIndex].size();
                    break;
                default:
                    break;
            }

            this.segmentPosition = 0;
        }

        int value;
        switch(this.currentSet) {
            case 0:
                value = this.lowSegments[this.segmentIndex].valueAt(this.segmentPosition);
                break;
            case 1:
                value = this.midSegments[this.segmentIndex].valueAt(this.segmentPosition);
                break;
            case 2:
                value = this.highSegments[this.segmentIndex].valueAt(this.segmentPosition);
                break;
            default:
                value = 0;
        }

        ++this.produced;
        ++this.segmentPosition;
        return value;
    }
}
