package ui;

/**
 * The upload screen's host (UploadActivity) as UploadFragment sees it.
 */
public interface UploadListener {

    /** The upload service is bound and the upload has started: keep the screen on. */
    void onUploadStarted();

    /** The upload is over (result shown): the screen may turn off again. */
    void releaseKeepScreenOn();

    /** The result was confirmed: leave the upload screen and go back to the main screen. */
    void onUploadFinished();
}
