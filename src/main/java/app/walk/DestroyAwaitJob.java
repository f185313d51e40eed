/*
 * Coroutine body that tears down a superseded controller, then waits up to 5000 ms for the service
 * to report it released, and returns the result as a Boolean. The caller therefore learns whether
 * the old connection is gone before going on. An Exception from either step is logged and turns
 * into false instead of being rethrown.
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

public final class DestroyAwaitJob extends ResumableCoroutine implements CoroutineInvoker {
    public final ConnectionController $controller;
    public final SoftEtherVpnService service;

    public DestroyAwaitJob(Continuation continuation, SoftEtherVpnService softEtherVpnService, ConnectionController connectionController) {
        super(2, continuation);
        this.$controller = connectionController;
        this.service = softEtherVpnService;
    }

    @Override // functions.CoroutineInvoker
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((DestroyAwaitJob) create((Continuation) obj2, coroutineScope)).resume(UnitType.INSTANCE);
    }

    @Override // lambdas.ResumableCoroutine
    public final Continuation create(Continuation continuation, Object obj) {
        ConnectionController connectionController = this.$controller;
        return new DestroyAwaitJob(continuation, this.service, connectionController);
    }

    @Override // lambdas.ResumableCoroutine
    public final Object resume(Object result) {
        boolean z;
        // $controller is not null-checked, so a null controller raises NullPointerException inside
        // the try and is handled like any other Exception.
        ConnectionController connectionController = this.$controller;
        t0_2.Q(result);
        try {
            connectionController.destroyResources();
            // The wait runs only after teardown succeeds. If destroyResources throws, the wait is
            // skipped and the result is false.
            z = SoftEtherVpnService._access$awaitPriorReleased(this.service, connectionController, 5000L);
        } catch (Exception e) {
            RtLog.INSTANCE.e("SoftEtherVpnService", "Error destroying the superseded controller", e);
            // false covers both a wait that timed out and a teardown that failed, and the result
            // alone cannot tell them apart.
            z = false;
        }
        return Boolean.valueOf(z);
    }
}
