/*
 * Logs a warning when the platform rejects a requested MTU, given the IllegalArgumentException
 * that the rejection raised, and then returns UnitType.INSTANCE.
 */
package app.walk;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.log.RtLog;

import text.StringHashing;
import functions.LogSink;
import checks.ActionMatchers;
import base.UnitType;

public final class MtuRejectHandler implements LogSink {
    public final int $mtu;

    public MtuRejectHandler(int i) {
        this.$mtu = i;
    }

    @Override // functions.LogSink
    public final Object handle(Object obj) {
        IllegalArgumentException illegalArgumentException = (IllegalArgumentException) obj;
        SoftEtherVpnService.Companion companion = SoftEtherVpnService.Companion;
        ActionMatchers.checkParameterNotNull(illegalArgumentException, "it");
        // The message names both the rejected value and 1280, so $mtu 9000 gives "setMtu(9000)
        // rejected; using 1280". Nothing here applies 1280 itself.
        RtLog.INSTANCE.w("SoftEtherVpnService", StringHashing.appendAndBuild(new StringBuilder("setMtu("), this.$mtu, ") rejected; using 1280"), illegalArgumentException);
        return UnitType.INSTANCE;
    }
}
