/*
 * Forwards connection state changes to the service, tagged with the server host from the captured
 * config. It does so only while the connection id it was built with is still the active one.
 */
package app.vpn.stop;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.model.ConnectionConfig;
import vn.lanriza.softether.model.ConnectionState;

public final class ConnectionStateCallback implements Function1 {

    public final SoftEtherVpnService service;
    public final int connectionId;
    public final ConnectionConfig config;

    public ConnectionStateCallback(SoftEtherVpnService service, int connectionId, ConnectionConfig config) {
        this.service = service;
        this.connectionId = connectionId;
        this.config = config;
    }

    @Override
    public final Object invoke(Object obj) {
        ConnectionState connectionState = (ConnectionState) obj;
        SoftEtherVpnService service = this.service;
        // State from a superseded attempt is dropped, and Unit is still returned, so the caller
        // sees no difference.
        if (service.activeConnectionId == connectionId) {
            SoftEtherVpnService._access$handleConnectionState(service, connectionState, config.getServerHost());
        }
        return Unit.INSTANCE;
    }
}
