package exceptions;

/**
 * Thrown when the meter reports an error code.
 */
public class MeterErrorException extends RuntimeException {

    public MeterErrorException() {
        super();
    }

    public MeterErrorException(String message) {
        super(message);
    }
}
