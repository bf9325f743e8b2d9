package exceptions;

/**
 * Thrown when the telehealth URL does not use https.
 */
public class HttpsRequiredException extends IllegalArgumentException {

    public HttpsRequiredException() {
        super("The telehealth URL must use https");
    }
}
