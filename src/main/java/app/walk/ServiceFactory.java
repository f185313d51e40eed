/*
 * Supplies one of three service-bound values on demand, with the choice fixed at construction by
 * kind: the service's initialValue, a HeldBlock built from the service's held marker, or a Handler
 * that posts to the service's handler thread. Each invoke() call builds a new HeldBlock or
 * Handler for those kinds.
 */
package app.walk;

import android.os.Handler;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.util.HeldBlock;

import kotlin.jvm.functions.Function0;

public final class ServiceFactory implements Function0 {
    public final int kind;
    public final SoftEtherVpnService service;

    public ServiceFactory(SoftEtherVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.kind;
        SoftEtherVpnService service = this.service;
        switch (i) {
            case 0:
                return service.initialValue;
            case 1:
                return new HeldBlock<>(SoftEtherVpnService.Companion.heldMarker(service), SoftEtherVpnService.closeTun);
            default:
                // Any kind other than 0 or 1 lands here, and handlerThread must already be
                // started, because getLooper() returns null for a thread that is not alive.
                return new Handler(service.handlerThread.getLooper());
        }
    }
}
