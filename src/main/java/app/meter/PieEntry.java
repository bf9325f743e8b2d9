/*
 * Holds one pie slice: its colour and its value, which is relative to the chart total.
 */
package app.meter;

public final class PieEntry {
    public int color;
    public double value;
}
