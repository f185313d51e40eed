/*
 * Coroutine body that only waits, up to 5000 ms, for the service to report the given prior
 * controller released, and returns true or false as a Boolean. It does not tear the prior
 * controller down. It catches nothing, so an exception from the wait reaches the scope that
 * launched it.
 */
package app.walk;

import com.google.android.gms.internal.play_billing.t0_2;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.controller.ConnectionController;

import base.UnitType;
import coroutines.Continuation;
import lambdas.ResumableCoroutine;
import functions.CoroutineInvoker;
import scope.CoroutineScope;

public final class AwaitReleaseJob extends ResumableCoroutine implements CoroutineInvoker {
    public final SoftEtherVpnService service;
    public final ConnectionController $prior;

    public AwaitReleaseJob(Continuation continuation, SoftEtherVpnService softEtherVpnService, ConnectionController connectionController) {
        super(2, continuation);
        this.service = softEtherVpnService;
        this.$prior = connectionController;
    }

    @Override // functions.CoroutineInvoker
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((AwaitReleaseJob) create((Continuation) obj2, coroutineScope)).resume(UnitType.INSTANCE);
    }

    @Override // lambdas.ResumableCoroutine
    public final Continuation create(Continuation continuation, Object obj) {
        // create() ignores the scope argument, and each instance keeps the same service and prior
        // controller.
        return new AwaitReleaseJob(continuation, this.service, this.$prior);
    }

    @Override // lambdas.ResumableCoroutine
    public final Object resume(Object result) {
        t0_2.Q(result);
        // The 5000 ms bound is the same as in DestroyAwaitJob, so both paths that replace a
        // controller wait equally long.
        return Boolean.valueOf(SoftEtherVpnService._access$awaitPriorReleased(this.service, this.$prior, 5000L));
    }
}
