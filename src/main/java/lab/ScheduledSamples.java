/*
 * Raw sample rows with their recorded date; both constructors take an ArrayList and store the same
 * fields.
 */
package lab;

import java.util.ArrayList;
import java.util.Date;

public final class ScheduledSamples extends Measurement {

    public ScheduledSamples(ArrayList<int[]> rawData, Date recordedDate) {
        super(rawData);
        this.date = recordedDate;
    }

    public ScheduledSamples(ArrayList<int[]> rawData, Date recordedDate, int flag) {
        super(rawData);
        this.date = recordedDate;
    }

}
