package app.ui;

/**
 * Flags shared between the analysis screen and the tab shell.
 */
public final class AppFlags {
    // set when the analysis screen has to hand over to another tab after it has refreshed
    public static boolean updatePending;
}
