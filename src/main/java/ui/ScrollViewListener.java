package ui;

/**
 * Told the new horizontal offset each time a scroll view (HScrollView, HeightPickerScrollView)
 * scrolls.
 */
public interface ScrollViewListener {
    void onScrollChanged(int scrollX);
}
