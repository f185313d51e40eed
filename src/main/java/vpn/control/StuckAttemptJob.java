/*
 * Suspension frame that resumes StuckAttempt.retryRelease. Each resume stores the incoming value,
 * sets bit 31 of stateBits and calls retryRelease again with a null first argument and this frame
 * as continuation.
 */
package vpn.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;

import vn.lanriza.softether.util.StuckAttempt;

public final class StuckAttemptJob extends ContinuationImpl {
    public StuckAttempt attempt;
    public int stateIndex;
    public int stateBits;
    public Object savedArg;
    public Function0 release;
    public final StuckAttempt attemptRef;

    public StuckAttemptJob(StuckAttempt stuckAttempt, Continuation continuation) {
        super(continuation);
        this.attemptRef = stuckAttempt;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.savedArg = obj;
        this.stateBits |= Integer.MIN_VALUE;
        // Whatever retryRelease returns is passed straight back. attempt, stateIndex and release
        // are never assigned in this class.
        return this.attemptRef.retryRelease(null, this);
    }
}
