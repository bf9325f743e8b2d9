/*
 * Strip reading of the TD-4143 (command 0x2C): the strip or code-card number and the strip type it
 * stands for. Filled by MeterConnection.readTestResult and read by MeasureTask.
 */
package meter;

import measure.StripType;

public final class StripInfo {
    public int code;
    public StripType type;
}
