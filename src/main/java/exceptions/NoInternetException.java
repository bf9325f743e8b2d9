package exceptions;

/**
 * Thrown when an upload starts without a network connection.
 */
public class NoInternetException extends RuntimeException {

    public NoInternetException() {
        super("No network connection");
    }
}
