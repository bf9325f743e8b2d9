package exceptions;

/**
 * Thrown on a wrong echo, a bad frame or an I/O failure of the meter link.
 */
public class LinkException extends RuntimeException {

    public LinkException(String message) {
        super(message);
    }
}
