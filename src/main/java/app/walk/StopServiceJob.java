/*
 * Coroutine body that completes a stop request. It waits up to 3000 ms for any TUN establish still
 * in progress, then stops the service only if no newer connect began in the meantime. The captured
 * generation is compared after the wait, because a connect started during the wait must keep the
 * service alive.
 */
package app.walk;

import com.google.android.gms.internal.play_billing.t0_2;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.log.RtLog;

import base.UnitType;
import coroutines.Continuation;
import lambdas.ResumableCoroutine;
import functions.CoroutineInvoker;
import scope.CoroutineScope;

public final class StopServiceJob extends ResumableCoroutine implements CoroutineInvoker {
    public final SoftEtherVpnService service;
    public final int $generation;

    public StopServiceJob(SoftEtherVpnService softEtherVpnService, int i, Continuation continuation) {
        super(2, continuation);
        this.service = softEtherVpnService;
        this.$generation = i;
    }

    @Override // functions.CoroutineInvoker
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((StopServiceJob) create((Continuation) obj2, coroutineScope)).resume(UnitType.INSTANCE);
    }

    @Override // lambdas.ResumableCoroutine
    public final Continuation create(Continuation continuation, Object obj) {
        return new StopServiceJob(this.service, this.$generation, continuation);
    }

    @Override // lambdas.ResumableCoroutine
    public final Object resume(Object result) {
        t0_2.Q(result);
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
            return UnitType.INSTANCE;
        }
        RtLog.INSTANCE.d("SoftEtherVpnService", "A newer connect started while stopping; the service stays");
        return UnitType.INSTANCE;
    }
}
