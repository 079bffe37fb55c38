/*
 * Produces the per-row values for new track rows by playing back segments loaded as DataTables
 * from three pools: straight, curved A and curved B. nextValue returns one sample per call and,
 * whenever the current segment is used up, picks a new pool and segment at random, weighted by
 * PHASE_TABLE entries that shift toward curved B as seenSamples grows.
 */
package app.effects;

import app.data.RandomSource;
import app.net.DataTable;
import app.tables.DataTables;

public final class WaveGenerator {
    private DataTable[] straightSegs;
    private DataTable[] curvedSegsA;
    private DataTable[] curvedSegsB;
    /**
     * Index of the current PHASE_TABLE row (four ints each).
     */
    private int phaseIdx;
    private int curveType;
    /**
     * Chosen segment within the pool given by curveType.
     */
    private int segCursor;
    private int sampleIdx;
    private int segLimit;   // sample count at which the current segment ends
    private int seenSamples; // total samples produced

    // Per phase: sample threshold, then weights of straight, curved A and curved B segments; -1 ends the table
    private static int[] PHASE_TABLE = {
          0, 100,  0,   0,
         30,  80, 20,   0,
         60,  60, 20,  20,
         90,  50, 30,  20,
        120,  40, 40,  20,
        150,  40, 30,  30,
        180,  30, 40,  30,
        210,  20, 30,  50,
        240,  10, 40,  50,
        270,  10, 30,  60,
        300,   0, 40,  60,
        330,   0, 20,  80,
        360,   0,  0, 100,
        -1
    };

    public WaveGenerator() {
        sampleIdx = 0;
        segLimit = 0;
        seenSamples = 0;
        segCursor = 0;
        curveType = 0;
        phaseIdx = 0;

        short[] arrSimple = DataTables.loadCurves((short) 9960);
        // Each short in the loaded list is loaded as its own DataTable.
        straightSegs = buildCurves(arrSimple);

        short[] arrVariant1 = DataTables.loadCurves((short) -31824);
        curvedSegsA = buildCurves(arrVariant1);

        short[] arrVariant2 = DataTables.loadCurves((short) 14414);
        curvedSegsB = buildCurves(arrVariant2);
    }

    private static DataTable[] buildCurves(final short[] seq) {
        DataTable[] tables = new DataTable[seq.length];
        for (int i = 0; i < seq.length; i++) {
            tables[i] = DataTable.load(seq[i]);
        }
        return tables;
    }

    public final int nextValue() {
        // segLimit is cumulative: a first segment of size 5 sets it to 5, samples 0 to 4 come from
        // it, and the sixth call picks again.
        if (seenSamples >= segLimit) {
            int phaseOfs = phaseIdx << 2;

            // At most one phase step per segment pick, and only while the next row's threshold is
            // not the -1 terminator, so the last phase stays.
            if (seenSamples > PHASE_TABLE[phaseOfs + 4] && PHASE_TABLE[phaseOfs + 4] >= 0) {
                phaseIdx++;
                phaseOfs += 4;
            }
            // random roll in range [0, 100)
            int rand = ((RandomSource.next() * 100) >> 16);

            
            // curveWeight++ reads the straight weight and then moves on, so the second test is
            // straight + curved A; in phase 2 (60, 20, 20) a roll of 70 picks curved A.
            int curveWeight = phaseOfs + 1;
            if (rand < PHASE_TABLE[curveWeight]) {
                curveType = 0;
            } else if (rand < (PHASE_TABLE[curveWeight++] + PHASE_TABLE[curveWeight])) {
                curveType = 1;
            } else {
                curveType = 2;
            }

            int poolSize;
            switch (curveType) {
                case 0:  poolSize = straightSegs.length; break;
                case 1:  poolSize = curvedSegsA.length; break;
                case 2:  poolSize = curvedSegsB.length; break;
                default: poolSize = 0; break;
            }
            // Scales the 16-bit random value to an index from 0 up to poolSize - 1.
            segCursor = (poolSize * RandomSource.next()) >> 16;

            switch (curveType) {
                case 0: segLimit += straightSegs[segCursor].size(); break;
                case 1: segLimit += curvedSegsA[segCursor].size(); break;
                case 2: segLimit += curvedSegsB[segCursor].size(); break;
            }

            sampleIdx = 0;
        }

        int result;
        switch (curveType) {
            // sampleIdx restarts at 0 for each new segment and counts up to its size.
            case 0:  result = straightSegs[segCursor].get(sampleIdx); break;
            case 1:  result = curvedSegsA[segCursor].get(sampleIdx); break;
            case 2:  result = curvedSegsB[segCursor].get(sampleIdx); break;
            default: result = 0; break;
        }

        seenSamples++;
        sampleIdx++;
        return result;
    }
}
