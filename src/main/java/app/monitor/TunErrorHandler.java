package app.monitor;

import android.util.Log;

import vn.lanriza.softether.controller.ConnectionController;

public final class TunErrorHandler implements S1.l_2 {
    public final long sessionId;
    public final ConnectionController controller;

    public TunErrorHandler(ConnectionController connectionController, long sessionId) {
        this.controller = connectionController;
        this.sessionId = sessionId;
    }

    @Override // S1.l_2
    public final Object h(Object obj) {
        Exception exc = (Exception) obj;
        Log.e("ConnectionController", "TUN interface error", exc);
        ConnectionController connectionController = this.controller;
        // The error is always logged, but recovery for this session id is scheduled only when the
        // controller is not stopping.
        if (!connectionController.stopping.get()) {
            b2.v_2.i(connectionController.scope, null, new PauseDelayJob(connectionController, this.sessionId, null), 3);
        }
        return G1.g_2.a;
    }
}
