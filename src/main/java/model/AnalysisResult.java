package model;

/**
 * Statistics of the readings of one analyte or meal tag over a period.
 */
public class AnalysisResult {

    public double min;
    public double max;
    public double lowCount;
    public double normalCount;
    public double highCount;
    public double totalCount;
    public double average;

    public AnalysisResult() {
    }
}
