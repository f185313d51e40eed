/*
 * Carries state for ConnectionController.reconnect: k records its argument in result, sets the top
 * bit of state with the lower bits kept, and calls reconnect with this object, returning its
 * result.
 */
package app.monitor;

import vn.lanriza.softether.controller.ConnectionController;

public final class ReconnectContinuation extends L1.c_2 {
    public ConnectionController controller;
    public Object result;
    public int state;
    public final ConnectionController this$0;

    public ReconnectContinuation(ConnectionController connectionController, J1.d_2 completion) {
        super(completion);
        this.this$0 = connectionController;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.reconnect(this);
    }
}
