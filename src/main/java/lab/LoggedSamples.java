package lab;

import java.util.ArrayList;
import java.util.Date;

public final class LoggedSamples extends Measurement {
    public LoggedSamples(ArrayList<int[]> rawData, Date recordedDate) {
        super(rawData);
        this.date = recordedDate;
    }

}
