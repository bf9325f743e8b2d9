/*
 * Holds one decoded result that MeasureTask fills in before posting it to the handler.
 */
package meter;

import measure.StripType;

public final class MeasureResult {
    public StripType mode;
    public int reading;
    public int rangeFlag = 0;
    public StripType testType;
    public int value;
    public int valueState;
}
