/*
 * Coroutine body that tears down the given controller, if there is one, and then releases the
 * service's establishGuard, waiting up to 3000 ms for a TUN establish to finish. The teardown has
 * its own try, so a failure there is logged and the guard release still runs. A release that runs
 * past the bound is logged as a warning, and in every case the body returns UnitType.INSTANCE.
 */
package app.walk;

import com.google.android.gms.internal.play_billing.t0_2;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.log.RtLog;

import base.UnitType;
import coroutines.Continuation;
import lambdas.ResumableCoroutine;
import functions.CoroutineInvoker;
import scope.CoroutineScope;

public final class DestroyAndReleaseTunJob extends ResumableCoroutine implements CoroutineInvoker {
    public final ConnectionController $controller;
    public final SoftEtherVpnService service;

    public DestroyAndReleaseTunJob(Continuation continuation, SoftEtherVpnService softEtherVpnService, ConnectionController connectionController) {
        super(2, continuation);
        this.$controller = connectionController;
        this.service = softEtherVpnService;
    }

    @Override // functions.CoroutineInvoker
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((DestroyAndReleaseTunJob) create((Continuation) obj2, coroutineScope)).resume(UnitType.INSTANCE);
    }

    @Override // lambdas.ResumableCoroutine
    public final Continuation create(Continuation continuation, Object obj) {
        ConnectionController connectionController = this.$controller;
        return new DestroyAndReleaseTunJob(continuation, this.service, connectionController);
    }

    @Override // lambdas.ResumableCoroutine
    public final Object resume(Object result) {
        t0_2.Q(result);
        try {
            ConnectionController connectionController = this.$controller;
            // A null controller skips only the teardown, and the guard is still released.
            if (connectionController != null) {
                connectionController.destroyResources();
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, because rethrowing here would skip the guard
            // release below.
            RtLog.INSTANCE.e("SoftEtherVpnService", "Error destroying controller resources", e);
        }
        SoftEtherVpnService softEtherVpnService = this.service;
        // release() returning false leads only to a warning, with no retry, and the job finishes
        // anyway.
        if (!softEtherVpnService.establishGuard.release(3000L)) {
            RtLog.INSTANCE.w("SoftEtherVpnService", "A TUN establish did not end in 3000 ms");
        }
        return UnitType.INSTANCE;
    }
}
