/*
 * Base for ranged readings: it stores a double value, a measure unit, a display unit and two
 * limits, and keeps an integer status that judges the value against them. Status 1 means within
 * the limits inclusive, 2 above, 3 below, 4 for the value 65535, and 5 after updateRange is given
 * two zero limits. markConfirmed only sets the confirmed flag.
 */
package lab;

import java.util.Date;
import java.util.List;
import measure.StripType;

public class RangedMeasurement extends Measurement {

    /** 判定状態 */
    public int status;

    /** 結果 */
    public double value;

    public final StripType measureUnit;

    /** 表示単位 */
    public final StripType displayUnit;

	public double lowLimit;

	public double highLimit;
	
    public int confirmed = 0;
    
	public RangedMeasurement(List<int[]> rawData, Date recordedDate, double value,
							 StripType measureUnit, StripType displayUnit, double lowLimit, double highLimit) {
		super(rawData);
		this.date = recordedDate;
        this.value = value;
        this.measureUnit = measureUnit;
        this.displayUnit = displayUnit;
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
        // 65535 is the no-value marker (4); below range 3, above range 2, otherwise 1
        status = value == 65535 ? 4 : ((value < lowLimit) ? 3 : ((value > highLimit) ? 2 : 1));
	}

    /**
     * 測定日時の取得
     * @return the date of the measurement.
     */
    public final Date getRecordedDate() {
        return this.date;
    }

	public final StripType getMeasureUnit() {
        return this.measureUnit;
    }

    /**
     * 表示単位の取得
     * @return the units for display.
     */
    public final  StripType getDisplayUnit() {
        return displayUnit;
    }

    /**
     * Judges the value again against new limits: with limits 50 and 150, a value of 40 gets 3,
     * while two zeros give 5 and leave the old limits stored.
     */
    public final void updateRange(int lowLimit, int highLimit) {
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
