/*
 * When invoke() is called, sets the service's controller field to the captured
 * ConnectionController and returns Unit.INSTANCE. Both kinds make the same assignment, so kind
 * has no visible effect, and a null controller clears the field.
 */
package app.walk;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.controller.ConnectionController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ControllerAssigner implements Function0 {
    public final int kind;
    public final SoftEtherVpnService service;
    public final ConnectionController $controller;

    public ControllerAssigner(SoftEtherVpnService softEtherVpnService, ConnectionController connectionController, int kind) {
        this.kind = kind;
        this.service = softEtherVpnService;
        this.$controller = connectionController;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.kind;
        ConnectionController connectionController = this.$controller;
        SoftEtherVpnService softEtherVpnService = this.service;
        switch (i) {
            case 0:
                // No lock is taken here, so whether other threads see the new controller depends
                // on the thread and locks of the caller.
                softEtherVpnService.controller = connectionController;
                return Unit.INSTANCE;
            default:
                softEtherVpnService.controller = connectionController;
                return Unit.INSTANCE;
        }
    }
}
