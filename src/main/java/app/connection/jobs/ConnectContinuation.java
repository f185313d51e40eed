/*
 * Holds slots for a ConnectionController.connectToTargets call: an int, a ConnectionException, the
 * controller, a list and two ConnectionTarget values, plus label and result.
 */
package app.connection.jobs;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.model.ConnectionException;

public final class ConnectContinuation extends ContinuationImpl {
    public int I$0;
    public ConnectionException L$0;
    public ConnectionController L$1;
    public List L$2;
    public ConnectionTarget L$3;
    public ConnectionTarget L$4;
    public final /* synthetic */ ConnectionController this$0;
    public int label;
    public Object result;

    public ConnectContinuation(ConnectionController $this, Continuation completion) {
        super(completion);
        this.this$0 = $this;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // The sign bit is set on label, then connectToTargets is re-entered with 0 as its int
        // argument and this object.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.connectToTargets(0, this);
    }
}
