package exceptions;

/**
 * Thrown when the phone does not support Bluetooth.
 */
public class NotSupportBluetoothException extends RuntimeException {

    public NotSupportBluetoothException() {
        super("Bluetooth not supported");
    }
}
