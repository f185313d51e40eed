/*
 * Runs a deferred reconnect. It clears the service's pending reconnect, starts connect with the
 * stored host and retry flag, then publishes the stored reason as status.
 */
package app.vpn.stop;

import vn.lanriza.softether.SoftEtherVpnService;

public final class ConnectionRetryTask implements Runnable {

    public final SoftEtherVpnService service;
    public final String host;
    public final boolean isRetry;
    public final String reason;

    public ConnectionRetryTask(SoftEtherVpnService service, String host, boolean isRetry, String reason) {
        this.service = service;
        this.host = host;
        this.isRetry = isRetry;
        this.reason = reason;
    }

    @Override
    public final void run() {
        SoftEtherVpnService service = this.service;
        // The field is cleared before connecting, so the service holds no reference to this
        // already-running task.
        service.pendingReconnect = null;
        service.connect(host, isRetry);
        SoftEtherVpnService.notifyStatus(reason, "");
    }
}
