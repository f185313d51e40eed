/*
 * Carries state for ConnectionController.stopSession: k stores the value it receives in result,
 * sets the top bit of state, and calls stopSession with a null first argument and this object,
 * returning whatever stopSession returns.
 */
package app.monitor;

import vn.lanriza.softether.controller.ConnectionController;

public final class ControllerStepContinuation extends L1.c_2 {
    public ConnectionController controller;
    public Object result;
    public int state;
    public final ConnectionController this$0;

    public ControllerStepContinuation(ConnectionController connectionController, J1.d_2 completion) {
        super(completion);
        this.this$0 = connectionController;
    }

    @Override
    public final Object k(Object obj) throws InterruptedException {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.stopSession(null, this);
    }
}
