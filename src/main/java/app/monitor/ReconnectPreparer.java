/*
 * Asks the native client to prepare a reconnect on a Long handle, forcing a full one when force is
 * set or the session is not resumable.
 */
package app.monitor;

import kotlin.jvm.functions.Function1;

import vn.lanriza.softether.controller.ConnectionController;

public final class ReconnectPreparer implements Function1 {
    public final ConnectionController controller;
    public final boolean force;

    public ReconnectPreparer(ConnectionController connectionController, boolean force) {
        this.controller = connectionController;
        this.force = force;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        long longValue = (Long) obj;
        ConnectionController connectionController = this.controller;
        // Example: force false with resumable true passes false; force true or resumable false
        // passes true.
        return connectionController.client.nativePrepareReconnect(longValue, this.force || !connectionController.resumable);
    }
}
