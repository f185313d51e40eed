/*
 * Carries state for ConnectionController.connectToTarget: k saves its argument in result, sets the
 * top bit of state with the low bits kept, and re-enters connectToTarget with null and this
 * object; the other public fields are left for that method to use.
 */
package app.monitor;

import vn.lanriza.softether.controller.ConnectionController;

public final class HostContinuation extends L1.c_2 {
    public int attempt;
    public Object input;
    public ConnectTarget target;
    public int round;
    public String host;
    public Object result;
    public int state;
    public final ConnectionController this$0;

    public HostContinuation(ConnectionController connectionController, J1.d_2 completion) {
        super(completion);
        this.this$0 = connectionController;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.connectToTarget(null, this);
    }
}
