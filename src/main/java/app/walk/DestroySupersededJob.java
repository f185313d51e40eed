/*
 * Coroutine body that tears down the resources of a controller replaced by a newer connection. It
 * does not wait for release and does not touch the service. Exceptions are logged under the
 * superseded-controller message and swallowed, so no Exception ever leaves the body.
 */
package app.walk;

import kotlin.ResultKt;

import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.log.RtLog;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class DestroySupersededJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ConnectionController $controller;

    public DestroySupersededJob(ConnectionController connectionController, Continuation continuation) {
        super(2, continuation);
        this.$controller = connectionController;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((DestroySupersededJob) create(coroutineScope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        // Each create() returns a new instance with the same controller, so invoking the job twice
        // destroys that controller twice.
        return new DestroySupersededJob(this.$controller, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        try {
            // There is no null check, so a null $controller throws inside the try and is logged
            // like any other failure.
            this.$controller.destroyResources();
            return Unit.INSTANCE;
        } catch (Exception e) {
            RtLog.INSTANCE.e("SoftEtherVpnService", "Error destroying the superseded controller", e);
            return Unit.INSTANCE;
        }
    }
}
