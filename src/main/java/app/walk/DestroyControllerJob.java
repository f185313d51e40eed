/*
 * Coroutine body that tears down a ConnectionController's resources once and logs any Exception
 * instead of passing it on. invoke() uses create() to build a new instance bound to the caller's
 * continuation, then runs the body through resume() with UnitType.INSTANCE as the starting result.
 */
package app.walk;

import com.google.android.gms.internal.play_billing.t0_2;

import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.log.RtLog;

import base.UnitType;
import coroutines.Continuation;
import lambdas.ResumableCoroutine;
import functions.CoroutineInvoker;
import scope.CoroutineScope;

public final class DestroyControllerJob extends ResumableCoroutine implements CoroutineInvoker {
    public final ConnectionController $controller;

    public DestroyControllerJob(ConnectionController connectionController, Continuation continuation) {
        super(2, continuation);
        this.$controller = connectionController;
    }

    @Override // functions.CoroutineInvoker
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        // create() ignores the scope argument, and only the continuation reaches the new instance.
        return ((DestroyControllerJob) create((Continuation) obj2, coroutineScope)).resume(UnitType.INSTANCE);
    }

    @Override // lambdas.ResumableCoroutine
    public final Continuation create(Continuation continuation, Object obj) {
        // The new instance keeps the same controller, so every invocation tears down that one
        // controller.
        return new DestroyControllerJob(this.$controller, continuation);
    }

    @Override // lambdas.ResumableCoroutine
    public final Object resume(Object result) {
        t0_2.Q(result);
        try {
            this.$controller.destroyResources();
            return UnitType.INSTANCE;
        } catch (Exception e) {
            // A failed teardown still returns normally, so an Exception never leaves this body,
            // though Error and other non-Exception throwables are not caught.
            RtLog.INSTANCE.e("SoftEtherVpnService", "Error destroying controller resources", e);
            return UnitType.INSTANCE;
        }
    }
}
