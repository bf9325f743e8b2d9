package exceptions;

import app.telehealth.UploadStatus;

/**
 * Thrown when the upload parameters (telehealth URL) are not usable; carries the check result.
 */
public class UploadException extends RuntimeException {

    public final UploadStatus status;
    public final String errorMessage;

    public UploadException(UploadStatus status) {
        super(String.valueOf(status));
        this.status = status;
        this.errorMessage = String.valueOf(status);
    }
}
