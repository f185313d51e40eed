/*
 * Starts the plan-walking coroutine once a boolean result arrives and stores the resulting job in
 * the service's planJob. It captures generation, recovery, run and executor when created. It
 * passes these to a new WalkRecovery, together with the received flag and the service's
 * planResults map, and that WalkRecovery is launched in the service scope.
 */
package app.walk;

import java.util.Map;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.plan.PlanExecutor;
import vn.lanriza.softether.plan.PlanRecovery;
import vn.lanriza.softether.plan.PlanRun;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;

public final class PlanLauncher implements Function1<Boolean, Unit> {
    public final SoftEtherVpnService service;
    public final int $generation;
    public final PlanRecovery $recovery;
    public final PlanRun $run;
    public final PlanExecutor $planExecutor;

    public PlanLauncher(SoftEtherVpnService softEtherVpnService, int generation, PlanRecovery planRecovery, PlanRun planRun, PlanExecutor planExecutor) {
        this.service = softEtherVpnService;
        this.$generation = generation;
        this.$recovery = planRecovery;
        this.$run = planRun;
        this.$planExecutor = planExecutor;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Boolean keepOpen) {
        SoftEtherVpnService softEtherVpnService = this.service;
        // The map object held by the service is passed on directly, and nothing here copies it.
        Map map = softEtherVpnService.planResults;
        CoroutineScope serviceScope = softEtherVpnService.getServiceScope();
        // Assigning planJob replaces any earlier reference, and nothing here cancels the earlier
        // job.
        softEtherVpnService.planJob = BuildersKt.launch(serviceScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new WalkRecovery(softEtherVpnService, this.$generation, this.$recovery, this.$run, this.$planExecutor, keepOpen, map));
        return Unit.INSTANCE;
    }
}
