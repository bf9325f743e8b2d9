/*
 * Runnable whose run method does nothing; UploadServiceFragment posts it after a delay.
 */
package app.ui;

public final class PostDelayTask implements Runnable {
    @Override
    public final void run() {
    }
}
