/*
 * Watches one status-0 retry from its own thread, checking every 800 ms while the task is busy. It
 * returns once retries grows past the count it saw at start or once the task stops; otherwise it
 * sets retries to -1 and posts status 29.
 */
package meter;

public final class RetryWatcher implements Runnable {
    public final MeasureTask owner;

    public RetryWatcher(MeasureTask owner) {
        this.owner = owner;
    }

    // Gives up with status 29 when the meter stays busy without a new retry.
    public final void run() {
        int startRetries = this.owner.retries;
        int attempts = 0;
        byte maxAttempts;
        if(this.owner.fastMode) {
            maxAttempts = 4;
        } else {
            maxAttempts = 2;
        }

        while(true) {
            boolean stopped = this.owner.stopped;
            if(stopped || stopped) {
                return;
            }

            try {
                Thread.sleep(800L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(!this.owner.busy) {
                continue;
            }

            if(startRetries < this.owner.retries) {
                return;
            }

            // Only busy checks count: without fastMode the third busy check gives up, and with
            // fastMode the fifth does.
            if(attempts < maxAttempts && !this.owner.stopped) {
                ++attempts;
                continue;
            }

            this.owner.retries = -1;
            this.owner.sendStatus(29);
            return;
        }
    }
}
