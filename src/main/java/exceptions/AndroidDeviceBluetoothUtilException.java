package exceptions;

/**
 * Thrown when the Bluetooth stack of the phone fails.
 */
public class AndroidDeviceBluetoothUtilException extends RuntimeException {

    public AndroidDeviceBluetoothUtilException() {
        super("Bluetooth stack failure");
    }
}
