/*
 * Reads a UsableNetworkGate's state map while holding a lock and reports a boolean. Mode 0 answers
 * whether any state is recorded. Any other mode answers whether at least one recorded value is
 * true. The CoroutineScope serves only as the monitor, so these reads agree only with writers that
 * synchronize on the same object.
 */
package vpn.control;

import kotlinx.coroutines.CoroutineScope;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;

import vn.lanriza.softether.util.UsableNetworkGate;

public final class GateCheck implements Function0 {
    public final int mode;
    public final CoroutineScope lock;
    public final UsableNetworkGate gate;

    public GateCheck(CoroutineScope coroutineScope, UsableNetworkGate usableNetworkGate, int mode) {
        this.mode = mode;
        this.lock = coroutineScope;
        this.gate = usableNetworkGate;
    }

    @Override
    public final Object invoke() {
        boolean result = false;
        switch (mode) {
            case 0:
                CoroutineScope coroutineScope = this.lock;
                UsableNetworkGate gate = this.gate;
                synchronized (coroutineScope) {
                    // An empty map gives false, and one entry of any value gives true.
                    result = !gate.states.isEmpty();
                }
                return result;
            default:
                synchronized (this.lock) {
                    Collection values = this.gate.states.values();
                    Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
                    // An empty map skips the loop and keeps false. The scan stops at the first
                    // true, so [false, true, false] returns after the second entry.
                    if (!values.isEmpty()) {
                        for (Object next : values) {
                            Intrinsics.checkNotNull((Boolean) next);
                            if (((Boolean) next).booleanValue()) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
                return result;
        }
    }
}
