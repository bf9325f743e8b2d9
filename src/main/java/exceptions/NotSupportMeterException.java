package exceptions;

/**
 * Thrown when the connected meter is not supported.
 */
public class NotSupportMeterException extends RuntimeException {

    public NotSupportMeterException() {
        super("Meter not supported");
    }
}
