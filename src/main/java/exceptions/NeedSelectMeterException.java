package exceptions;

/**
 * Thrown when an import starts without a selected meter.
 */
public class NeedSelectMeterException extends RuntimeException {

    public NeedSelectMeterException() {
        super("No meter selected");
    }
}
