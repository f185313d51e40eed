/*
 * Runs as a suspendable job that calls destroyResources on a captured controller. It logs any
 * Exception under the service's tag and always finishes with Unit.
 */
package app.vpn.stop;

import android.util.Log;

import b2.t_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import vn.lanriza.softether.controller.ConnectionController;

public final class SupersededControllerDestroyCoroutine extends L1.h_2 implements Function2 {

    public final ConnectionController controller;

    public SupersededControllerDestroyCoroutine(ConnectionController connectionController, J1.d_2 continuation) {
        super(2, continuation);
        this.controller = connectionController;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SupersededControllerDestroyCoroutine) i((J1.d_2) obj2, (t_2) obj)).k(Unit.INSTANCE);
    }

    @Override
    public final J1.d_2 i(J1.d_2 continuation, Object obj) {
        // Each copy keeps the same controller and takes only the new continuation.
        return new SupersededControllerDestroyCoroutine(this.controller, continuation);
    }

    @Override
    public final Object k(Object obj) {
        a.a_2.C(obj);
        try {
            // There is no null check here. A null controller raises a NullPointerException, which
            // the catch below logs like any other failure.
            this.controller.destroyResources();
        } catch (Exception e) {
            Log.e("SoftEtherVpnService", "Error destroying the superseded controller", e);
        }
        return Unit.INSTANCE;
    }
}
