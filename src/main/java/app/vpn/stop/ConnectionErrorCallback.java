/*
 * Handles an error report, a message and an integer code, for one connection attempt. Reports from
 * an attempt the service no longer treats as active are only logged. The active attempt's error is
 * stored on the companion and the VPN is stopped.
 */
package app.vpn.stop;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import vn.lanriza.softether.SoftEtherVpnService;

public final class ConnectionErrorCallback implements Function2 {

    public final SoftEtherVpnService service;
    public final int connectionId;

    public ConnectionErrorCallback(SoftEtherVpnService service, int connectionId) {
        this.service = service;
        this.connectionId = connectionId;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String message = (String) obj;
        Integer code = (Integer) obj2;
        SoftEtherVpnService service = this.service;
        // This compares against the id captured at construction, so once the service starts a
        // newer connect, this callback becomes stale.
        if (service.activeConnectionId != connectionId) {
            Log.d("SoftEtherVpnService", "Superseded connect ended: " + message + " (code=" + code + ")");
        } else {
            Log.e("SoftEtherVpnService", "VPN Error: " + message + " (code=" + code + ")");
            SoftEtherVpnService.Companion companion = SoftEtherVpnService.Companion;
            companion.setLastErrorMessage(message);
            companion.setLastErrorCode(code);
            service.isConnected = false;
            service.stopVpn(true);
        }
        return Unit.INSTANCE;
    }
}
