package exceptions;

/**
 * Thrown when the telehealth server refused records (e.g. meters it has no mapping for).
 */
public class UploadFailedException extends RuntimeException {

    public int errorCode;
    public String errorMessage;

    public UploadFailedException(String message) {
        super(message);
        this.errorMessage = message;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }
}
