/*
 * Forwards connection-state callbacks to the service only while the connection that created the
 * handler is still the current one. Each handler captures a generation number and that
 * connection's config. If the service's generation has moved on, the callback is dropped and
 * Unit.INSTANCE is returned.
 */
package app.walk;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.model.ConnectionConfig;
import vn.lanriza.softether.model.ConnectionState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StateHandler implements Function1<Object, Unit> {
    public final int kind;
    public final SoftEtherVpnService service;
    public final int $generation;
    public final ConnectionConfig $config;

    public StateHandler(SoftEtherVpnService softEtherVpnService, int generation, ConnectionConfig connectionConfig, int kind) {
        // kind selects a branch in invoke(), but both branches do the same thing, and any value
        // other than 0 reaches the default branch.
        this.kind = kind;
        this.service = softEtherVpnService;
        this.$generation = generation;
        this.$config = connectionConfig;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object obj) {
        int i = this.kind;
        ConnectionState connectionState = (ConnectionState) obj;
        switch (i) {
            case 0:
                {
                    SoftEtherVpnService softEtherVpnService = this.service;
                    // A changed generation means a newer connect replaced this one, and forwarding
                    // the old state would overwrite the newer connection's state. For example, a
                    // handler made at generation 4 drops its callback once the service is at 5.
                    if (softEtherVpnService.generation == this.$generation) {
                        ConnectionConfig config = this.$config;
                        // Server host and excluded apps come from the captured config and not from
                        // the service, so they always belong to the connection that produced this
                        // state.
                        softEtherVpnService.handleConnectionState(connectionState, config.getPrimaryHost(), config.getExcludedApps());
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    SoftEtherVpnService softEtherVpnService = this.service;
                    if (softEtherVpnService.generation == this.$generation) {
                        ConnectionConfig config = this.$config;
                        softEtherVpnService.handleConnectionState(connectionState, config.getPrimaryHost(), config.getExcludedApps());
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
