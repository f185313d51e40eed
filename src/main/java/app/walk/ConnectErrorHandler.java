/*
 * Handles an error reported by a connect attempt, given a message and a code. For a stale
 * generation it only logs at debug level, because that connection has already been replaced. For
 * the current generation it logs the error, stores it in the companion's last-error fields, marks
 * the service as not running, and ends the connection with a mapped error code.
 */
package app.walk;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.log.RtLog;
import vn.lanriza.softether.model.ConnectionConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ConnectErrorHandler implements Function2<String, Integer, Unit> {
    public final SoftEtherVpnService service;
    public final int $generation;
    public final ConnectionConfig $config;

    public ConnectErrorHandler(SoftEtherVpnService softEtherVpnService, int generation, ConnectionConfig connectionConfig) {
        this.service = softEtherVpnService;
        this.$generation = generation;
        this.$config = connectionConfig;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Unit invoke(String message, Integer code) {
        SoftEtherVpnService softEtherVpnService = this.service;
        // The error counts only when the captured generation matches the service's, so a late
        // error from a replaced connect cannot end the newer one.
        if (softEtherVpnService.generation != this.$generation) {
            RtLog.INSTANCE.d("SoftEtherVpnService", "Superseded connect ended: " + message + " (code=" + code + ")");
        } else {
            RtLog.INSTANCE.e("SoftEtherVpnService", "VPN Error: " + message + " (code=" + code + ")");
            SoftEtherVpnService.Companion companion = SoftEtherVpnService.Companion;
            companion.setLastErrorMessage(message);
            companion.setLastErrorCode(code);
            softEtherVpnService.connected = false;
            ConnectionConfig config = this.$config;
            // Proxy use is taken to be true when the proxy host is not empty, so a proxy host of
            // "" gives false. The kill-switch setting also comes from the captured config.
            softEtherVpnService.endWithError(config.getDisconnectKillSwitch(),
                    softEtherVpnService.contractCode(code, message, config.getProxyHost().length() > 0));
        }
        return Unit.INSTANCE;
    }
}
