package exceptions;

/**
 * Thrown when a meter command failed more often than allowed.
 */
public class ExceedRetryTimesException extends RuntimeException {

    public ExceedRetryTimesException() {
        super("Retry limit exceeded");
    }
}
