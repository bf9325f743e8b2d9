package lab;

import java.util.ArrayList;
import java.util.Date;

public final class PlainSamples extends Measurement {

    public PlainSamples(ArrayList<int[]> rawData, Date recordedDate, int flag) {
        super(rawData);
        this.date = recordedDate;
    }

    public PlainSamples(ArrayList<int[]> rawData, Date recordedDate) {
        super(rawData);
        this.date = recordedDate;
    }

}
