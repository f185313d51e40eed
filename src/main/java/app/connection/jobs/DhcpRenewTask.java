/*
 * Runs one DHCP lease renewal step for a connection generation. It calls renewDhcpLease
 * with the plan, the phase of the Send action and the generation. A false result clears the shared
 * renewing flag so that another renewal can start. A true result leaves the flag set.
 */
package app.connection.jobs;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import java.util.concurrent.atomic.AtomicBoolean;

import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.util.DhcpRenewPlan;

public final class DhcpRenewTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AtomicBoolean renewing;
    public final ConnectionController controller;
    public final long generation;
    public final DhcpRenewPlan plan;
    public final DhcpRenewPlan.Action.Send send;

    public DhcpRenewTask(ConnectionController controller, DhcpRenewPlan plan, DhcpRenewPlan.Action.Send send, long generation, AtomicBoolean renewing, Continuation completion) {
        super(2, completion);
        this.controller = controller;
        this.plan = plan;
        this.send = send;
        this.generation = generation;
        this.renewing = renewing;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new DhcpRenewTask(this.controller, this.plan, this.send, this.generation, this.renewing, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // invoke makes a copy through create with the given completion, runs invokeSuspend on it
        // directly, and returns Unit.INSTANCE whatever invokeSuspend returned.
        ((DhcpRenewTask) create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        if (!this.controller.renewDhcpLease(this.plan, this.send.getPhase(), this.generation)) {
            this.renewing.set(false);
        }
        return Unit.INSTANCE;
    }
}
