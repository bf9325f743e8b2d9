package exceptions;

/**
 * Thrown when Bluetooth is switched off.
 */
public class BluetoothNotEnabledException extends RuntimeException {

    public BluetoothNotEnabledException() {
        super("Bluetooth is not enabled");
    }
}
