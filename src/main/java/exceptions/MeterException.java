package exceptions;

/**
 * Thrown when a measuring session with the meter cannot go on.
 */
public class MeterException extends RuntimeException {

    public MeterException() {
        super();
    }
}
