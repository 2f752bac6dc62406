/*
 * Ack that runs onSuccess when called and holds one Timer for a deadline task. call and
 * cancelTimer both cancel that timer, and a cancelled java.util.Timer rejects later schedule
 * calls, so schedule must run before the ack arrives.
 */
package io.github.eldarex.twitchtale.shaded.socket.client;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AckWithTimeout implements Ack {

    private final long timeout;
    private final Timer timer = new Timer();

    public AckWithTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public final void call(Object... args) {
        timer.cancel();
        onSuccess(args);
    }

    public final void schedule(TimerTask task) {
        timer.schedule(task, timeout);
    }

    public final void cancelTimer() {
        timer.cancel();
    }

    public abstract void onSuccess(Object... args);

    public abstract void onTimeout();
}
