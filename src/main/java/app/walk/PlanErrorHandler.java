/*
 * Handles an error reported by a plan session, given a message and an integer code. For the
 * current generation it logs the error, stores the message and code in the companion's last-error
 * fields, and ends the connection with an error code mapped from code, message and proxy use. For
 * a stale generation it does nothing and returns Unit.INSTANCE.
 */
package app.walk;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.log.RtLog;
import vn.lanriza.softether.model.ConnectionConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlanErrorHandler implements Function2<String, Integer, Unit> {
    public final SoftEtherVpnService service;
    public final int $generation;
    public final ConnectionConfig $config;
    public final boolean $useProxy;

    public PlanErrorHandler(SoftEtherVpnService softEtherVpnService, int generation, ConnectionConfig connectionConfig, boolean useProxy) {
        this.service = softEtherVpnService;
        this.$generation = generation;
        this.$config = connectionConfig;
        this.$useProxy = useProxy;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Unit invoke(String message, Integer code) {
        SoftEtherVpnService softEtherVpnService = this.service;
        if (softEtherVpnService.generation == this.$generation) {
            RtLog.INSTANCE.e("SoftEtherVpnService", "Plan session error: " + message + " (code=" + code + ")");
            SoftEtherVpnService.Companion companion = SoftEtherVpnService.Companion;
            // The last-error fields are set before the connection is ended, so they already hold
            // this error when endWithError runs.
            companion.setLastErrorMessage(message);
            companion.setLastErrorCode(code);
            // The kill-switch setting comes from the captured config, while proxy use is the
            // captured $useProxy flag and is not worked out from the config.
            softEtherVpnService.endWithError(this.$config.getDisconnectKillSwitch(),
                    softEtherVpnService.contractCode(code, message, this.$useProxy));
        }
        return Unit.INSTANCE;
    }
}
