/*
 * Coroutine body run when the service is destroyed: it tears down the current controller, if there
 * is one, and then releases the service's establishGuard with a 3000 ms bound. The teardown has
 * its own try, so a failure there is logged and the release still runs. If that order were lost,
 * an exception could leave the guard held.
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

public final class DestroyAndReleaseJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ConnectionController $controller;
    public final SoftEtherVpnService service;

    public DestroyAndReleaseJob(Continuation continuation, SoftEtherVpnService softEtherVpnService, ConnectionController connectionController) {
        super(2, continuation);
        this.$controller = connectionController;
        this.service = softEtherVpnService;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((DestroyAndReleaseJob) create(coroutineScope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        ConnectionController connectionController = this.$controller;
        return new DestroyAndReleaseJob(continuation, this.service, connectionController);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        try {
            ConnectionController connectionController = this.$controller;
            // The controller may be null, for example when no connection was made, and then only
            // the teardown is skipped.
            if (connectionController != null) {
                connectionController.destroyResources();
            }
        } catch (Exception e) {
            RtLog.INSTANCE.e("SoftEtherVpnService", "Error destroying controller on destroy", e);
        }
        // The boolean from release() is ignored here, so a release that runs past 3000 ms is not
        // logged, unlike in DestroyAndReleaseTunJob.
        this.service.establishGuard.release(3000L);
        return Unit.INSTANCE;
    }
}
