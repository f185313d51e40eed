/*
 * Holds slots for a ConnectionController.runPlanAttempt call (objects in L$0 to L$4, longs in J$0
 * to J$2, plus label and result). Calling invokeSuspend records the result and calls runPlanAttempt again with
 * this object.
 */
package app.connection.jobs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import vn.lanriza.softether.controller.ConnectionController;

public final class PlanAttemptContinuation extends ContinuationImpl {
    public ConnectionController L$0;
    public Object L$1;
    public Object L$2;
    public Object L$3;
    public Object L$4;
    public long J$0;
    public long J$1;
    public long J$2;
    public final /* synthetic */ ConnectionController this$0;
    public int label;
    public Object result;

    public PlanAttemptContinuation(ConnectionController $this, Continuation completion) {
        super(completion);
        this.this$0 = $this;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // The sign bit is set on label before the call, and every other argument is passed as null
        // or zero.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.runPlanAttempt(null, null, 0L, 0L, 0L, null, this);
    }
}
