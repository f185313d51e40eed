/*
 * A zero-argument action that asks the ReconnectSchedule.Backoff held in the inherited receiver for
 * nextWaitMs and returns the value boxed as a Long.
 */
package app.connection.jobs;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import vn.lanriza.softether.util.ReconnectSchedule;

public final class BackoffWaitAction extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        return Long.valueOf(((ReconnectSchedule.Backoff) this.receiver).nextWaitMs());
    }

    public BackoffWaitAction(int arity, Object receiver, Class owner, String name, String sig, int flags) {
        super(arity, receiver, owner, name, sig, flags);
    }
}
