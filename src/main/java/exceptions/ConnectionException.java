package exceptions;

/**
 * Thrown when the connected meter cannot do what was asked of it.
 */
public class ConnectionException extends RuntimeException {

    public ConnectionException() {
        super();
    }

    public ConnectionException(String message) {
        super(message);
    }
}
