/*
 * Coroutine body that tears down a ConnectionController's resources once and logs any Exception
 * instead of passing it on. invoke() uses create() to build a new instance bound to the caller's
 * continuation, then runs the body through resume() with Unit.INSTANCE as the starting result.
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

public final class DestroyControllerJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ConnectionController $controller;

    public DestroyControllerJob(ConnectionController connectionController, Continuation continuation) {
        super(2, continuation);
        this.$controller = connectionController;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        // create() ignores the scope argument, and only the continuation reaches the new instance.
        return ((DestroyControllerJob) create(coroutineScope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        // The new instance keeps the same controller, so every invocation tears down that one
        // controller.
        return new DestroyControllerJob(this.$controller, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        try {
            this.$controller.destroyResources();
            return Unit.INSTANCE;
        } catch (Exception e) {
            // A failed teardown still returns normally, so an Exception never leaves this body,
            // though Error and other non-Exception throwables are not caught.
            RtLog.INSTANCE.e("SoftEtherVpnService", "Error destroying controller resources", e);
            return Unit.INSTANCE;
        }
    }
}
