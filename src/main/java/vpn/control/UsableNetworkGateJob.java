/*
 * Suspension frame for the gate's wait, reached through the _access$waitUntil accessor. Each
 * resume stores the value, sets bit 31 of stateBits and re-enters with a null second argument and
 * this frame. gate, check and scope are never assigned in this class.
 */
package vpn.control;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;

import runtime.JobSlot;

import vn.lanriza.softether.util.UsableNetworkGate;

public final class UsableNetworkGateJob extends ContinuationImpl {
    public UsableNetworkGate gate;
    public int stateBits;
    public Object savedArg;
    public Function0 check;
    public JobSlot scope;
    public final UsableNetworkGate gateRef;

    public UsableNetworkGateJob(UsableNetworkGate usableNetworkGate, Continuation continuation) {
        super(continuation);
        this.gateRef = usableNetworkGate;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.savedArg = obj;
        this.stateBits |= Integer.MIN_VALUE;
        return UsableNetworkGate._access$waitUntil(this.gateRef, null, this);
    }
}
