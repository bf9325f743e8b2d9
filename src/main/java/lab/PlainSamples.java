/*
 * Raw sample rows with their recorded date; both constructors store the same fields.
 */
package lab;

import java.util.ArrayList;
import java.util.List;
import java.util.Date;

public final class PlainSamples extends Measurement {

    public PlainSamples(List<int[]> rawData, Date recordedDate, int flag) {
        super(rawData);
        this.date = recordedDate;
    }

    public PlainSamples(List<int[]> rawData, Date recordedDate) {
        super(rawData);
        this.date = recordedDate;
    }

}
