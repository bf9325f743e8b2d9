package ui;

import app.bluetooth.BluetoothConnection;

/**
 * The import screen's host (ImportActivity) as ImportRecordFragment sees it.
 */
public interface ImportCallbacks {

    /** The import is over: the screen may turn off again. */
    void clearKeepScreen();

    /** The monitor service's Bluetooth link to the meter, or null while it is not bound. */
    BluetoothConnection getImportState();

    /** The import service is bound and the import has started. */
    void markImportFinished();

    /** Leaves the import screen and goes back to the main screen. */
    void finishImport();
}
