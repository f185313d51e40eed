/*
 * Suspension frame for SystemStartRetry.run. On resume it saves the incoming value and sets bit 31
 * of stateBits. It then re-enters run with all four leading arguments null and this frame last.
 */
package vpn.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import vn.lanriza.softether.util.SystemStartRetry;

public final class SystemStartRetryJob extends ContinuationImpl {
    public SystemStartRetry retry;
    public int stateIndex;
    public int stateBits;
    public Object savedArg;
    public Function1 stopFn;
    public Function2 scope;
    public Function1 startFn;
    public final SystemStartRetry retryRef;

    public SystemStartRetryJob(SystemStartRetry systemStartRetry, Continuation continuation) {
        super(continuation);
        this.retryRef = systemStartRetry;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.savedArg = obj;
        this.stateBits |= Integer.MIN_VALUE;
        // run's result is returned unchanged. retry, stateIndex, stopFn, scope and startFn are
        // never assigned in this class.
        return this.retryRef.run(null, null, null, null, this);
    }
}
