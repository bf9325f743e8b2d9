/*
 * Runnable whose run method does nothing when it is posted or called.
 */
package app.belrorex;

public final class NoOpTask implements Runnable {

    public NoOpTask() {
    }

    @Override
    public final void run() {
        // Intentionally empty
    }
}
