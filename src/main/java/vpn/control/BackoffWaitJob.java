/*
 * Suspension frame for BackoffWait.await. On resume it saves the incoming value, sets bit 31 of
 * stateBits and calls await again with 0 and itself as continuation. It returns await's result
 * unchanged.
 */
package vpn.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import jobs.WaitDelegate;

import vn.lanriza.softether.util.BackoffWait;

public final class BackoffWaitJob extends ContinuationImpl {
    public BackoffWait backoff;
    public final BackoffWait wait;
    public int stateBits;
    public Object savedArg;
    public WaitDelegate delegate;

    public BackoffWaitJob(BackoffWait backoffWait, Continuation continuation) {
        super(continuation);
        this.wait = backoffWait;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.savedArg = obj;
        // OR with Integer.MIN_VALUE sets only bit 31 and leaves the lower bits as they were.
        this.stateBits |= Integer.MIN_VALUE;
        return this.wait.await(0L, this);
    }
}
