/*
 * Supplies a Handler on the looper of the service's worker thread. Each invoke creates a new one,
 * and work posted through it runs on that thread.
 */
package app.vpn.stop;

import android.os.Handler;

import kotlin.jvm.functions.Function0;

import vn.lanriza.softether.SoftEtherVpnService;

public final class HandlerFactory implements Function0 {

    public final SoftEtherVpnService service;

    public HandlerFactory(SoftEtherVpnService service) {
        this.service = service;
    }

    @Override
    public final Object invoke() {
        Handler handler = new Handler(service.workerThread.getLooper());
        return handler;
    }
}
