/*
 * Fires once, from startSession's delayed post. It reports status 60 only while timeoutPhase is
 * still 0, and sets it to -1 first.
 */
package signal.decode;

public final class TimeoutTask implements Runnable {
    public final AudioTest owner;

    public TimeoutTask(AudioTest owner) {
        this.owner = owner;
    }

    public final void run() {
        if (owner.timeoutPhase == 0) {
            owner.timeoutPhase = -1;
            owner.errorCallback.onStatus(60);
        }
    }
}
