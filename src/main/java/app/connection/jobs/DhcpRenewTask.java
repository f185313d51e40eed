/*
 * Runs one DHCP lease renewal step for a connection generation. It calls _access$renewDhcpLease
 * with the plan, the phase of the Send action and the generation. A false result clears the shared
 * renewing flag so that another renewal can start. A true result leaves the flag set.
 */
package app.connection.jobs;

import com.google.android.gms.internal.play_billing.t0_2;

import java.util.concurrent.atomic.AtomicBoolean;

import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.util.DhcpRenewPlan;

public final class DhcpRenewTask extends G1.i_2 implements N1.p_2 {
    public final AtomicBoolean renewing;
    public final ConnectionController controller;
    public final long generation;
    public final DhcpRenewPlan plan;
    public final DhcpRenewPlan.Action.Send send;

    public DhcpRenewTask(ConnectionController controller, DhcpRenewPlan plan, DhcpRenewPlan.Action.Send send, long generation, AtomicBoolean renewing, E1.d_2 completion) {
        super(2, completion);
        this.controller = controller;
        this.plan = plan;
        this.send = send;
        this.generation = generation;
        this.renewing = renewing;
    }

    @Override
    public final E1.d_2 h(E1.d_2 completion, Object value) {
        return new DhcpRenewTask(this.controller, this.plan, this.send, this.generation, this.renewing, completion);
    }

    @Override
    public final Object d(Object p1, Object p2) {
        // d makes a copy through h with the given completion, runs j on it directly, and returns
        // A1.i_2.a whatever j returned.
        DhcpRenewTask tmp = (DhcpRenewTask) h((E1.d_2) p2, (W1.t_2) p1);
        A1.i_2 unit = A1.i_2.a;
        tmp.j(unit);
        return unit;
    }

    @Override
    public final Object j(Object result) {
        t0_2.Q(result);
        if (!ConnectionController._access$renewDhcpLease(this.controller, this.plan, this.send.getPhase(), this.generation)) {
            this.renewing.set(false);
        }
        return A1.i_2.a;
    }
}
