package midatec.api;

import java.util.TimerTask;

/**
 * Hands a timer expiry to its HttpTask.
 */
final class TimeoutTask extends TimerTask {
    private HttpTask owner = null;

    public TimeoutTask(HttpTask task) {
        this.owner = task;
    }

    public final void run() {
        owner.onTimeout();
    }
}
