package app.vpn.stop;

import S1.l_2;

import vn.lanriza.softether.SoftEtherTrafficSnapshot;
import vn.lanriza.softether.SoftEtherVpnService;

public final class TrafficUpdateCallback implements l_2 {

    public final SoftEtherVpnService service;
    public final int connectionId;

    public TrafficUpdateCallback(SoftEtherVpnService service, int connectionId) {
        this.service = service;
        this.connectionId = connectionId;
    }

    @Override
    public final Object h(Object obj) {
        SoftEtherTrafficSnapshot snapshot = (SoftEtherTrafficSnapshot) obj;
        SoftEtherVpnService service = this.service;
        // Updates are dropped when they come from a superseded connection or arrive while the
        // service is stopping.
        if (service.activeConnectionId == connectionId && !service.isStopping) {
            SoftEtherVpnService._access$handleTrafficUpdate(service, snapshot);
        }
        return G1.g_2.a;
    }
}
