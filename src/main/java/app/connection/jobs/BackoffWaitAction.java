/*
 * A zero-argument action that asks the ReconnectSchedule.Backoff held in the inherited field f for
 * nextWaitMs and returns the value boxed as a Long.
 */
package app.connection.jobs;

import vn.lanriza.softether.util.ReconnectSchedule;

public final class BackoffWaitAction extends O1.g_2 implements N1.a_2 {
    @Override
    public final Object a() {
        return Long.valueOf(((ReconnectSchedule.Backoff) this.f).nextWaitMs());
    }

    public BackoffWaitAction(int arity, Object receiver, Class owner, String name, String sig, int flags) {
        super(arity, receiver, owner, name, sig, flags);
    }
}
