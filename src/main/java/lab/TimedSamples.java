/*
 * Raw sample rows paired with their recorded date; there are no further fields.
 */
package lab;

import java.util.ArrayList;
import java.util.Date;

public final class TimedSamples extends Measurement {

    public TimedSamples(Date recordedDate, ArrayList<int[]> rawData) {
        super(rawData);
        this.date = recordedDate;
    }

}
