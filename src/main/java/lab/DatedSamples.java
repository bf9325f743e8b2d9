/*
 * Raw sample rows paired with their recorded date; it adds no fields of its own.
 */
package lab;

import java.util.ArrayList;
import java.util.Date;

public final class DatedSamples extends Measurement {

    public DatedSamples(Date recordedDate, ArrayList<int[]> rawData) {
    	super(rawData);
        this.date = recordedDate;
    }

}
