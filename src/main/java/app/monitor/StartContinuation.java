/*
 * Carries state for ConnectionController.renewSession: k saves its argument in result, sets the
 * top bit of state while keeping the low bits, and re-enters renewSession with false, 0L and this
 * object, returning what renewSession returns; the remaining public fields are for renewSession's
 * use.
 */
package app.monitor;

import java.util.List;

import vn.lanriza.softether.controller.ConnectionController;

public final class StartContinuation extends L1.c_2 {
    public int $connection_delegate$Attempt;
    public ConnectTarget $connection_delegate$ConnectTarget;
    public ConnectionController controller;
    public List remaining;
    public Object result;
    public int state;
    public final ConnectionController this$0;

    public StartContinuation(ConnectionController connectionController, J1.d_2 completion) {
        super(completion);
        this.this$0 = connectionController;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.renewSession(false, 0L, this);
    }
}
