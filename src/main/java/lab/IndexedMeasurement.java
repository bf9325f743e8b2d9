/*
 * Raw samples tagged with an index and an offset, plus a source object that is either a
 * ResultSource or the recorded date.
 */
package lab;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import measure.ResultSource;

public final class IndexedMeasurement extends Measurement {

	/** 採番 */
    public final int index;

    public final int offset;

    public final Object source;

    public IndexedMeasurement(List<int[]> rawData, ResultSource source, int index, int offset) {
        super(rawData);
        this.source = source;
        this.index = index;
        this.offset = offset;
    }

	public IndexedMeasurement(int index, int offset, Date recordedDate, ArrayList<int[]> rawData) {
		super(rawData);
		this.index = index;
		this.offset = offset;
		// The date constructor stores the date both as source and as date; the ResultSource
		// constructor leaves date null.
		this.source = recordedDate;
		this.date = recordedDate;
	}

	public final int getIndex() {
        return this.index;
    }

}
