package exceptions;

/**
 * Thrown when the meter does not answer within the time allowed.
 */
public class CommunicationTimeoutException extends RuntimeException {

    public CommunicationTimeoutException() {
        super();
    }

    public CommunicationTimeoutException(String message) {
        super(message);
    }
}
