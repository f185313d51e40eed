/*
 * Acts on an AttemptWatchdog according to kind. Kind 0 runs the expire callback while the watchdog
 * has not fired. Any other kind marks it fired and runs the cancel callback. Throwables from
 * either callback are caught and passed to ResultKt.createFailure.
 */
package vpn.control;

import kotlin.ResultKt;

import vn.lanriza.softether.util.AttemptWatchdog;

public final class WatchdogTask implements Runnable {
    public final int kind;
    public final AttemptWatchdog watchdog;

    public WatchdogTask(AttemptWatchdog attemptWatchdog, int i) {
        this.kind = i;
        this.watchdog = attemptWatchdog;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AttemptWatchdog watchdog = this.watchdog;
                // Expiry only reads fired and never sets it, so a later cancel still runs its
                // callback.
                if (!watchdog.fired.get()) {
                    try {
                        watchdog.onExpire.invoke();
                        return;
                    } catch (Throwable th) {
                        ResultKt.createFailure(th);
                        return;
                    }
                }
                return;
            default:
                // compareAndSet lets the cancel callback run at most once across threads. Once
                // fired is true, later cancels and expiries do nothing.
                if (this.watchdog.fired.compareAndSet(false, true)) {
                    try {
                        this.watchdog.onCancel.invoke();
                        return;
                    } catch (Throwable th2) {
                        ResultKt.createFailure(th2);
                        return;
                    }
                }
                return;
        }
    }
}
