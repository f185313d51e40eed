/*
 * Runs as a suspendable job that calls destroyResources on a captured connection controller. It
 * skips a null controller and logs any Exception instead of propagating it.
 */
package app.vpn.stop;

import android.util.Log;

import b2.t_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import vn.lanriza.softether.controller.ConnectionController;

public final class ControllerDestroyCoroutine extends L1.h_2 implements Function2 {

    public final ConnectionController controller;

    /**
     * The controller is captured once and reused by every copy that i creates.
     */
    public ControllerDestroyCoroutine(ConnectionController connectionController, J1.d_2 continuation) {
        super(2, continuation);
        this.controller = connectionController;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // A fresh instance is built through i and run at once with Unit.INSTANCE.
        return ((ControllerDestroyCoroutine) i((J1.d_2) obj2, (t_2) obj)).k(Unit.INSTANCE);
    }

    @Override
    public final J1.d_2 i(J1.d_2 continuation, Object obj) {
        // Only the continuation changes; obj is ignored.
        return new ControllerDestroyCoroutine(this.controller, continuation);
    }

    @Override
    public final Object k(Object obj) {
        a.a_2.C(obj);
        try {
            ConnectionController controller = this.controller;
            // A null controller is tolerated. The result is Unit.INSTANCE whether the destroy
            // succeeded, failed or was skipped.
            if (controller != null) {
                controller.destroyResources();
            }
        } catch (Exception e) {
            Log.e("SoftEtherVpnService", "Error destroying controller on destroy", e);
        }
        return Unit.INSTANCE;
    }
}
