/*
 * Holds resumption state for ConnectionController.connect: k saves the incoming value in result,
 * sets the top bit of state while keeping its lower bits, and calls connect again with this same
 * object, returning what connect returns; the other public fields are left for connect to read and
 * write between entries.
 */
package app.monitor;

import java.util.List;

import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.model.ConnectionException;

public final class ConnectContinuation extends L1.c_2 {
    public int $connection_delegate$Attempt;
    public ConnectTarget $connection_delegate$ConnectTarget;
    public ConnectionException $connection_delegate$Failure;
    public j2.a_2 $connection_delegate$Session;
    public ConnectionController controller;
    public List remaining;
    public Object result;
    public int state;
    public final ConnectionController this$0;

    public ConnectContinuation(ConnectionController connectionController, J1.d_2 completion) {
        super(completion);
        this.this$0 = connectionController;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.connect(this);
    }
}
