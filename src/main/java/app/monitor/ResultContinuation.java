/*
 * Carries state for ConnectionController.connectWithRetry: k stores its argument in value rather
 * than result, sets the top bit of state, and re-enters connectWithRetry with null and this
 * object, returning its result.
 */
package app.monitor;

import vn.lanriza.softether.controller.ConnectionController;

public final class ResultContinuation extends L1.c_2 {
    public Object result;
    public int attempt;
    public int state;
    public final ConnectionController this$0;
    public ConnectTarget target;
    public Object value;

    public ResultContinuation(ConnectionController connectionController, J1.d_2 completion) {
        super(completion);
        this.this$0 = connectionController;
    }

    @Override
    public final Object k(Object obj) {
        this.value = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.connectWithRetry(null, this);
    }
}
