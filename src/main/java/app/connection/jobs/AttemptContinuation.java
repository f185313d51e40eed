/*
 * Holds slots for a ConnectionController.runAttempt call, alongside label and result: the attempt
 * name, its HardDeadline, an AtomicBoolean, an AtomicReference and an AttemptWatchdog. Calling invokeSuspend
 * records the result and calls runAttempt again with this object.
 */
package app.connection.jobs;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.util.AttemptWatchdog;
import vn.lanriza.softether.util.ReconnectRules;

public final class AttemptContinuation extends ContinuationImpl {
    public ConnectionController L$0;
    public String L$1;
    public ReconnectRules.HardDeadline L$2;
    public AtomicBoolean L$3;
    public AtomicReference L$4;
    public AttemptWatchdog L$5;
    public final /* synthetic */ ConnectionController this$0;
    public int label;
    public Object result;

    public AttemptContinuation(ConnectionController $this, Continuation completion) {
        super(completion);
        this.this$0 = $this;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // The sign bit is set on label before the call, and the other arguments are passed as
        // null, false and null.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.runAttempt(null, false, null, this);
    }
}
