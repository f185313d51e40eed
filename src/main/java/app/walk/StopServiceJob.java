/*
 * Coroutine body that completes a stop request. It waits up to 3000 ms for any TUN establish still
 * in progress, then stops the service only if no newer connect began in the meantime. The captured
 * generation is compared after the wait, because a connect started during the wait must keep the
 * service alive.
 */
package app.walk;

import kotlin.ResultKt;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.log.RtLog;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class StopServiceJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SoftEtherVpnService service;
    public final int $generation;

    public StopServiceJob(SoftEtherVpnService softEtherVpnService, int generation, Continuation continuation) {
        super(2, continuation);
        this.service = softEtherVpnService;
        this.$generation = generation;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((StopServiceJob) create(coroutineScope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        return new StopServiceJob(this.service, this.$generation, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        SoftEtherVpnService softEtherVpnService = this.service;
        // A timeout is only logged and the stop still goes ahead, so a slow establish cannot hold
        // the service past the bound.
        if (!softEtherVpnService.establishGuard.release(3000L)) {
            RtLog.INSTANCE.w("SoftEtherVpnService", "A TUN establish did not end in 3000 ms");
        }
        // For example, a stop captured at generation 7 skips stopSelf() if a connect raised the
        // generation to 8 during the wait.
        if (softEtherVpnService.generation == this.$generation) {
            softEtherVpnService.stopSelf();
            return Unit.INSTANCE;
        }
        RtLog.INSTANCE.d("SoftEtherVpnService", "A newer connect started while stopping; the service stays");
        return Unit.INSTANCE;
    }
}
