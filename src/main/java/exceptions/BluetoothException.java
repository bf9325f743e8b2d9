package exceptions;

/**
 * Thrown when the device has no Bluetooth adapter.
 */
public class BluetoothException extends RuntimeException {

    public BluetoothException() {
        super("Bluetooth is not available");
    }
}
