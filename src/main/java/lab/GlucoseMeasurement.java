/*
 * Glucose reading kept as an integer, with its own limits and status rather than those of
 * RangedMeasurement. Construction judges the value against 20 to 600, and updateRange judges it
 * again against new limits. Its status codes match RangedMeasurement's.
 */
package lab;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import measure.StripType;

public final class GlucoseMeasurement extends Measurement {

    /** 結果 */
    public int value;

    public final StripType unit2;
    
	public final StripType displayUnit;
	
	public double lowLimit;

	public double highLimit;
	
	public int status;
	
	public int confirmed = 0;
	
    public GlucoseMeasurement(List<int[]> rawData, Date recordedDate, int value,
					   StripType measureUnit, StripType displayUnit) {
    	super(rawData);
        this.date = recordedDate;
        this.value = value;
        this.unit2 = measureUnit;
        this.displayUnit = displayUnit;
        this.lowLimit = 20;
        this.highLimit = 600;
        // With limits 20 and 600, a value of 65535 gives 4, 15 gives 3, 700 gives 2 and 120 gives
        // 1; 20 and 600 themselves count as in range.
        status = value == 65535 ? 4 : ((value < 20) ? 3 : ((value > 600) ? 2 : 1));
    }

    public GlucoseMeasurement(ArrayList<int[]> rawData, Date recordedDate, int value,
			   					StripType measureUnit, StripType displayUnit) {
    	super(rawData);
        this.date = recordedDate;
        this.value = value;
        this.unit2 = measureUnit;
        this.displayUnit = displayUnit;
        this.lowLimit = 20;
        this.highLimit = 600;
        status = value == 65535 ? 4 : ((value < 20) ? 3 : ((value > 600) ? 2 : 1));
	}


	public final  StripType getUnit() {
        return this.unit2;
    }

	public final void updateRange(int lowLimit, int highLimit) {
		// When both limits are zero, status becomes 5 and the old limits are kept; otherwise a
		// value of 65535 keeps status 4 without storing the new limits.
		if (lowLimit == 0 && highLimit == 0) {
			status = 5;
		} else if (value != 65535) {
			this.highLimit = highLimit;
			this.lowLimit = lowLimit;
			status = (value < lowLimit) ? 3 : ((value > highLimit) ? 2 : 1);
		} else {
			status = 4;
		}
	}

	public final void markConfirmed() {
		this.confirmed = 1;
	}
	
}
