package ui;

/**
 * Host of the TD-4143 measuring flow (MainActivity's listener): MeasureController tells it when a
 * measuring session starts.
 */
public interface ActivityHost {
    void onMeasurementStart();
}
