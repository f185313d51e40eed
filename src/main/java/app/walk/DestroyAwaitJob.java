/*
 * Coroutine body that tears down a superseded controller, then waits up to 5000 ms for the service
 * to report it released, and returns the result as a Boolean. The caller therefore learns whether
 * the old connection is gone before going on. An Exception from either step is logged and turns
 * into false instead of being rethrown.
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

public final class DestroyAwaitJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ConnectionController $controller;
    public final SoftEtherVpnService service;

    public DestroyAwaitJob(Continuation continuation, SoftEtherVpnService softEtherVpnService, ConnectionController connectionController) {
        super(2, continuation);
        this.$controller = connectionController;
        this.service = softEtherVpnService;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((DestroyAwaitJob) create(coroutineScope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        ConnectionController connectionController = this.$controller;
        return new DestroyAwaitJob(continuation, this.service, connectionController);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        boolean released;
        // $controller is not null-checked, so a null controller raises NullPointerException inside
        // the try and is handled like any other Exception.
        ConnectionController connectionController = this.$controller;
        ResultKt.throwOnFailure(result);
        try {
            connectionController.destroyResources();
            // The wait runs only after teardown succeeds. If destroyResources throws, the wait is
            // skipped and the result is false.
            released = this.service.awaitPriorReleased(connectionController, 5000L);
        } catch (Exception e) {
            RtLog.INSTANCE.e("SoftEtherVpnService", "Error destroying the superseded controller", e);
            // false covers both a wait that timed out and a teardown that failed, and the result
            // alone cannot tell them apart.
            released = false;
        }
        return Boolean.valueOf(released);
    }
}
