/*
 * Holds one integer constant, zero, inside an otherwise empty fragment subclass.
 */
package app.ui;

public final class MeasureInputConstants extends androidx.fragment.app.Fragment {
    public final static int DEFAULT_VALUE = 0;
}
