/*
 * Logs a warning when the platform rejects a requested MTU, given the IllegalArgumentException
 * that the rejection raised, and then returns Unit.INSTANCE.
 */
package app.walk;

import vn.lanriza.softether.log.RtLog;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class MtuRejectHandler implements Function1 {
    public final int $mtu;

    public MtuRejectHandler(int mtu) {
        this.$mtu = mtu;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        IllegalArgumentException illegalArgumentException = (IllegalArgumentException) obj;
        Intrinsics.checkNotNullParameter(illegalArgumentException, "it");
        // The message names both the rejected value and 1280, so $mtu 9000 gives "setMtu(9000)
        // rejected; using 1280". Nothing here applies 1280 itself.
        RtLog.INSTANCE.w("SoftEtherVpnService", "setMtu(" + this.$mtu + ") rejected; using 1280", illegalArgumentException);
        return Unit.INSTANCE;
    }
}
