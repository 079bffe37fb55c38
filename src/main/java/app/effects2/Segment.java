/*
 * Loads a list of ints from a DataReader record made of command and parameter pairs. Command 0
 * creates the segment with a size read next, command 1 fills it when the parameter equals four
 * bytes per value, and command 2 ends reading. A size mismatch stops reading and leaves the values
 * zero. load returns null when the record can't be opened, and valueAt returns 0 for indices
 * outside the list.
 */
package app.effects2;

import app.game.main.engine.data.DataReader;
import app.util.LcgRandom;

public final class Segment {
    private int[] values;

    private Segment(int size) {
        this.values = new int[size];
    }

    public static Segment load(short segmentId) {
        Segment segment;
        if(DataReader.open(segmentId)) {
            boolean terminate = false;
            segment = null;
            boolean checkParams = true;

            while(checkParams && !terminate) {
                int command = DataReader.readInt();
                int parameter = DataReader.readInt();
                switch(command) {
                    case 0:
                        segment = new Segment(DataReader.readInt());
                        break;
                    case 1:
                        // The parameter must equal the byte length, for example 40 for 10 values,
                        // before any value is read.
                        if(parameter == segment.values.length * 4) {
                            for(int index = 0; index < segment.values.length; ++index) {
                                segment.values[index] = DataReader.readInt();
                                // The data's bit 0 is cleared first, so only that bit varies
                                // between loads.
                                segment.values[index] &= ~1;
                                // The lowest bit of every value is random
                                segment.values[index] |= LcgRandom.nextInt() & 1;
                            }
                            checkParams = true;
                        } else {
                            checkParams = false;
                        }
                        break;
                    case 2:
                        terminate = true;
                        break;
                    default:
                        break;
                }
            }
        } else {
            segment = null;
        }

        return segment;
    }

    public final int size() {
        return this.values.length;
    }

    public final int valueAt(int index) {
        return index >= 0 && index < this.values.length ? this.values[index] : 0;
    }
}
