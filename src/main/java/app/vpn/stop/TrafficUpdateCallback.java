/*
 * Passes traffic snapshots to the service's traffic handler for the connection id this callback
 * was built with.
 */
package app.vpn.stop;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import vn.lanriza.softether.SoftEtherTrafficSnapshot;
import vn.lanriza.softether.SoftEtherVpnService;

public final class TrafficUpdateCallback implements Function1 {

    public final SoftEtherVpnService service;
    public final int connectionId;

    public TrafficUpdateCallback(SoftEtherVpnService service, int connectionId) {
        this.service = service;
        this.connectionId = connectionId;
    }

    @Override
    public final Object invoke(Object obj) {
        SoftEtherTrafficSnapshot snapshot = (SoftEtherTrafficSnapshot) obj;
        SoftEtherVpnService service = this.service;
        // Both checks must pass. Snapshots from a superseded connection, or ones arriving while
        // the service is stopping, are dropped without error.
        if (service.activeConnectionId == connectionId && !service.isStopping) {
            SoftEtherVpnService._access$handleTrafficUpdate(service, snapshot);
        }
        return Unit.INSTANCE;
    }
}
