/*
 * Suspension frame for UsableNetworkGate.await. On resume it saves the value, sets bit 31 of
 * stateBits and calls await again with 0 and itself as continuation. It returns await's result
 * unchanged.
 */
package vpn.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import vn.lanriza.softether.util.UsableNetworkGate;

public final class UsableNetworkJob extends ContinuationImpl {
    public int stateBits;
    public Object savedArg;
    public final UsableNetworkGate gateRef;

    public UsableNetworkJob(UsableNetworkGate usableNetworkGate, Continuation continuation) {
        super(continuation);
        this.gateRef = usableNetworkGate;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.savedArg = obj;
        this.stateBits |= Integer.MIN_VALUE;
        return this.gateRef.await(0L, this);
    }
}
