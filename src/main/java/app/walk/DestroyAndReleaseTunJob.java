/*
 * Coroutine body that tears down the given controller, if there is one, and then releases the
 * service's establishGuard, waiting up to 3000 ms for a TUN establish to finish. The teardown has
 * its own try, so a failure there is logged and the guard release still runs. A release that runs
 * past the bound is logged as a warning, and in every case the body returns Unit.INSTANCE.
 */
package app.walk;

import kotlin.ResultKt;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.log.RtLog;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class DestroyAndReleaseTunJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ConnectionController $controller;
    public final SoftEtherVpnService service;

    public DestroyAndReleaseTunJob(Continuation continuation, SoftEtherVpnService softEtherVpnService, ConnectionController connectionController) {
        super(2, continuation);
        this.$controller = connectionController;
        this.service = softEtherVpnService;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((DestroyAndReleaseTunJob) create(coroutineScope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        ConnectionController connectionController = this.$controller;
        return new DestroyAndReleaseTunJob(continuation, this.service, connectionController);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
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
        return Unit.INSTANCE;
    }
}
