/*
 * Runs as a suspendable job that calls destroyResources on a captured connection controller.
 * Unlike the other two destroy jobs, its result reports which path was taken rather than always
 * being Unit.
 */
package app.vpn.stop;

import android.util.Log;

import b2.t_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import vn.lanriza.softether.controller.ConnectionController;

public final class ControllerResourceDestroyCoroutine extends L1.h_2 implements Function2 {

    public final ConnectionController controller;

    public ControllerResourceDestroyCoroutine(ConnectionController connectionController, J1.d_2 continuation) {
        super(2, continuation);
        this.controller = connectionController;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // A copy is made through i with the new continuation, ignoring the value of the first
        // argument, and k is then run with Unit.INSTANCE.
        return ((ControllerResourceDestroyCoroutine) i((J1.d_2) obj2, (t_2) obj)).k(Unit.INSTANCE);
    }

    @Override
    public final J1.d_2 i(J1.d_2 continuation, Object obj) {
        return new ControllerResourceDestroyCoroutine(this.controller, continuation);
    }

    @Override
    public final Object k(Object obj) {
        a.a_2.C(obj);
        try {
            ConnectionController connectionController = this.controller;
            // The result differs by path: Unit.INSTANCE after a successful destroy, null for a null
            // controller.
            if (connectionController != null) {
                connectionController.destroyResources();
                return Unit.INSTANCE;
            }
            return null;
        } catch (Exception e) {
            // On failure the error is logged, and the result is the int that Log.e returns, boxed,
            // so the caller gets neither Unit nor null.
            return new Integer(Log.e("SoftEtherVpnService", "Error destroying controller resources", e));
        }
    }
}
