/*
 * Coroutine body that tears down the resources of a controller replaced by a newer connection. It
 * does not wait for release and does not touch the service. Exceptions are logged under the
 * superseded-controller message and swallowed, so no Exception ever leaves the body.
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

public final class DestroySupersededJob extends ResumableCoroutine implements CoroutineInvoker {
    public final ConnectionController $controller;

    public DestroySupersededJob(ConnectionController connectionController, Continuation continuation) {
        super(2, continuation);
        this.$controller = connectionController;
    }

    @Override // functions.CoroutineInvoker
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((DestroySupersededJob) create((Continuation) obj2, coroutineScope)).resume(UnitType.INSTANCE);
    }

    @Override // lambdas.ResumableCoroutine
    public final Continuation create(Continuation continuation, Object obj) {
        // Each create() returns a new instance with the same controller, so invoking the job twice
        // destroys that controller twice.
        return new DestroySupersededJob(this.$controller, continuation);
    }

    @Override // lambdas.ResumableCoroutine
    public final Object resume(Object result) {
        t0_2.Q(result);
        try {
            // There is no null check, so a null $controller throws inside the try and is logged
            // like any other failure.
            this.$controller.destroyResources();
            return UnitType.INSTANCE;
        } catch (Exception e) {
            RtLog.INSTANCE.e("SoftEtherVpnService", "Error destroying the superseded controller", e);
            return UnitType.INSTANCE;
        }
    }
}
