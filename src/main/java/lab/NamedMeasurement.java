/*
 * Raw sample rows carrying a name, a code and a count, all fixed at construction; the date stays
 * unset.
 */
package lab;

import java.util.ArrayList;

public final class NamedMeasurement extends Measurement {

    public final String name;

    public final String code;

    public final int count;

    public NamedMeasurement(ArrayList<int[]> rawData, String name, String code, int count) {
        super(rawData);
        this.name = name;
        this.code = code;
        this.count = count;
    }


    public final String getName() {
        return this.name;
    }

}
