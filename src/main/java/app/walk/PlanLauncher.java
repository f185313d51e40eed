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

import base.UnitType;
import functions.LogSink;
import scope.CoroutineOps;
import scope.CoroutineScope;

public final class PlanLauncher implements LogSink {
    public final SoftEtherVpnService service;
    public final int $generation;
    public final PlanRecovery $recovery;
    public final PlanRun $run;
    public final PlanExecutor $planExecutor;

    public PlanLauncher(SoftEtherVpnService softEtherVpnService, int i, PlanRecovery planRecovery, PlanRun planRun, PlanExecutor planExecutor) {
        this.service = softEtherVpnService;
        this.$generation = i;
        this.$recovery = planRecovery;
        this.$run = planRun;
        this.$planExecutor = planExecutor;
    }

    @Override // functions.LogSink
    public final Object handle(Object obj) {
        boolean booleanValue = ((Boolean) obj).booleanValue();
        SoftEtherVpnService softEtherVpnService = this.service;
        // The map object held by the service is passed on directly, and nothing here copies it.
        Map map = softEtherVpnService.planResults;
        CoroutineScope serviceScope = SoftEtherVpnService.access$getServiceScope$p(softEtherVpnService);
        // Assigning planJob replaces any earlier reference, and nothing here cancels the earlier
        // job.
        softEtherVpnService.planJob = CoroutineOps.launch(serviceScope, null, new WalkRecovery(softEtherVpnService, this.$generation, this.$recovery, this.$run, this.$planExecutor, booleanValue, map, null), 3);
        return UnitType.INSTANCE;
    }
}
