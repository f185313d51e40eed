/*
 * Calls nativePrepareReconnect for the session handle given as a Long and returns its int boxed.
 * The reconnect is forced when force is set or keepXid is false; for example, force false with
 * keepXid true passes false.
 */
package app.connection.jobs;

import kotlin.jvm.functions.Function1;

import vn.lanriza.softether.controller.ConnectionController;

public final class PrepareReconnectFunction implements Function1 {
    public final ConnectionController controller;
    public final boolean force;

    public PrepareReconnectFunction(ConnectionController controller, boolean force) {
        this.controller = controller;
        this.force = force;
    }

    @Override
    public final Object invoke(Object p1) {
        return Integer.valueOf(this.controller.client.nativePrepareReconnect(((Long) p1).longValue(), this.force || !this.controller.keepXid));
    }
}
