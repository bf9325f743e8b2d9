package exceptions;

/**
 * Thrown by ConnectionBase.transceive when no complete reply arrives after all retries.
 */
public class ReadException extends CommunicationTimeoutException {

    public ReadException() {
        super("No reply from the meter");
    }
}
