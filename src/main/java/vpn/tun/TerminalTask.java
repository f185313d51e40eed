/*
 * Wraps one of three actions on a TunTerminal as a no-argument callback, and the kind given at
 * construction picks which one runs. Kind 0 reports whether the terminal is still alive. Kind 1
 * wakes the poll and cancels the terminal's job. Any other kind closes the input and output
 * streams. Each instance is bound to one terminal and one kind, so each action needs its own
 * object.
 */
package vpn.tun;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.Job;

import vn.lanriza.softether.log.RtLog;
import vn.lanriza.softether.terminal.TunPoll;
import vn.lanriza.softether.terminal.TunTerminal;

public final class TerminalTask implements Function0 {
    public final int kind;
    public final TunTerminal terminal;

    public TerminalTask(TunTerminal tunTerminal, int i) {
        this.kind = i;
        this.terminal = tunTerminal;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                // Alive while the gate is running and the scope's job, if any, is still active.
                TunTerminal target = this.terminal;
                boolean alive;
                if (target.gate.isRunning()) {
                    Job jobHandle = (Job) target.scope.getCoroutineContext().get(Job.Key);
                    alive = true;
                    // A missing job counts as active. Only a job that is present and no longer
                    // active turns alive to false.
                    if (jobHandle != null ? !jobHandle.isActive() : false) {
                        alive = false;
                    }
                } else {
                    alive = false;
                }
                return alive;
            }
            case 1:
                TunTerminal tunTerminal = this.terminal;
                TunPoll tunPoll = tunTerminal.poll;
                // The poll and the job may each be null, and that step is then skipped. wake
                // always runs before cancel, and cancel is passed null.
                if (tunPoll != null) {
                    tunPoll.wake();
                }
                Job cancellable = tunTerminal.job;
                if (cancellable != null) {
                    cancellable.cancel((java.util.concurrent.CancellationException) null);
                }
                return Unit.INSTANCE;
            default:
                TunTerminal terminal = this.terminal;
                // Both closes share one try, so if closing input throws, output is left open. The
                // exception is logged and not rethrown, and Unit is still returned.
                try {
                    terminal.input.close();
                    terminal.output.close();
                } catch (Exception exc) {
                    RtLog.INSTANCE.w("TunTerminal", "Error closing TUN streams", exc);
                }
                return Unit.INSTANCE;
        }
    }
}
