/*
 * Handles a TUN interface error for one session id: it logs the exception and, unless the
 * controller is stopping, passes a new PauseDelayJob for that id to b2.v_2.i on the controller's
 * scope.
 */
package app.monitor;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import vn.lanriza.softether.controller.ConnectionController;

public final class TunErrorHandler implements Function1 {
    public final long sessionId;
    public final ConnectionController controller;

    public TunErrorHandler(ConnectionController connectionController, long sessionId) {
        this.controller = connectionController;
        this.sessionId = sessionId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument must be an Exception; any other type fails the cast.
        Exception exc = (Exception) obj;
        Log.e("ConnectionController", "TUN interface error", exc);
        ConnectionController connectionController = this.controller;
        // Unlike the send and receive paths, this checks only the stopping flag, not isConnected.
        if (!connectionController.stopping.get()) {
            b2.v_2.i(connectionController.scope, null, new PauseDelayJob(connectionController, this.sessionId, null), 3);
        }
        return Unit.INSTANCE;
    }
}
