/*
 * Coroutine body that only waits, up to 5000 ms, for the service to report the given prior
 * controller released, and returns true or false as a Boolean. It does not tear the prior
 * controller down. It catches nothing, so an exception from the wait reaches the scope that
 * launched it.
 */
package app.walk;

import kotlin.ResultKt;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.controller.ConnectionController;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class AwaitReleaseJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SoftEtherVpnService service;
    public final ConnectionController $prior;

    public AwaitReleaseJob(Continuation continuation, SoftEtherVpnService softEtherVpnService, ConnectionController connectionController) {
        super(2, continuation);
        this.service = softEtherVpnService;
        this.$prior = connectionController;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((AwaitReleaseJob) create(coroutineScope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        // create() ignores the scope argument, and each instance keeps the same service and prior
        // controller.
        return new AwaitReleaseJob(continuation, this.service, this.$prior);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The 5000 ms bound is the same as in DestroyAwaitJob, so both paths that replace a
        // controller wait equally long.
        return Boolean.valueOf(this.service.awaitPriorReleased(this.$prior, 5000L));
    }
}
