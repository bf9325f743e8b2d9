package ui;

/**
 * Marker for the owner an AEditText writes its parsed value to (the health-target fragment's
 * TextWatcherListener); setting one turns that writing on.
 */
public interface TextWatcherExtendedListener {
}
