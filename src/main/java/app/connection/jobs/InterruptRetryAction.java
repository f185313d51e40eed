/*
 * Decides what happens when an attempt has not ended after being interrupted, based on the ordinal
 * of its HardDeadline. Ordinal 0 gives up: it marks the controller stopped and reports a timeout
 * with code 7 through errorCallback. Ordinal 1 hands StuckAttemptWatch to launch and keeps the
 * returned job in jobRef; that job shares the retrying flag.
 */
package app.connection.jobs;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.log.RtLog;
import vn.lanriza.softether.util.ReconnectRules;

public final class InterruptRetryAction implements Function0 {
    public final ReconnectRules.HardDeadline deadline;
    public final String attemptName;
    public final ConnectionController controller;
    public final AtomicReference jobRef;
    public final AtomicBoolean retrying;

    public InterruptRetryAction(ReconnectRules.HardDeadline deadline, String attemptName, ConnectionController controller, AtomicReference jobRef, AtomicBoolean retrying) {
        this.deadline = deadline;
        this.attemptName = attemptName;
        this.controller = controller;
        this.jobRef = jobRef;
        this.retrying = retrying;
    }

    @Override
    public final Object invoke() {
        switch (this.deadline.ordinal()) {
            case 0:
                RtLog.INSTANCE.e("ConnectionController", this.attemptName + ": the attempt did not end after its interruption, reporting the error");
                // stopped is set before the error is reported, so code that checks it, such as
                // ReceiveLoop and SendPacketHandler, treats the controller as stopped from then
                // on.
                this.controller.stopped.set(true);
                this.controller.errorCallback.invoke("Connection attempt timed out", Integer.valueOf(7));
                break;
            case 1:
                RtLog.INSTANCE.e("ConnectionController", this.attemptName + ": the attempt did not end after its interruption; interrupting it again on the back-off (no other attempt meanwhile)");
                Job job = BuildersKt.launch(this.controller.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new StuckAttemptWatch(this.controller, this.attemptName, this.retrying).invoke(c));
                this.jobRef.set(job);
                break;
            // Any ordinal beyond 1 throws NoWhenBranchMatchedException.
            default:
                throw new NoWhenBranchMatchedException();
        }
        return Unit.INSTANCE;
    }
}
