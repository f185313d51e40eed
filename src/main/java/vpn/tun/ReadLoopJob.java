/*
 * Runs a terminal's read loop as a coroutine body. It enters the terminal's gate, then passes the
 * terminal and the poll to the terminal's read loop, and returns Unit when that call returns.
 * invoke builds a fresh instance through create, which carries the same terminal and poll with the
 * new continuation, and runs it at once.
 */
package vpn.tun;

import coroutines.Continuation;

import continuations.ResumableCoroutine;

import functions.CoroutineInvoker;

import jobs.CoroutineScope;

import core.UnitType;

import com.google.android.gms.internal.play_billing.t0_2;

import vn.lanriza.softether.terminal.TunPoll;
import vn.lanriza.softether.terminal.TunTerminal;

public final class ReadLoopJob extends ResumableCoroutine implements CoroutineInvoker {
    public final TunTerminal terminal;
    public final TunPoll poll;

    public ReadLoopJob(TunTerminal tunTerminal, TunPoll tunPoll, Continuation continuation) {
        super(2, continuation);
        this.terminal = tunTerminal;
        this.poll = tunPoll;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((ReadLoopJob) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(UnitType.INSTANCE);
        return UnitType.INSTANCE;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new ReadLoopJob(this.terminal, this.poll, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        t0_2.Q(obj);
        TunTerminal tunTerminal = this.terminal;
        // The gate is entered before the read loop starts, never after it.
        tunTerminal.gate.enter();
        TunTerminal._access$readLoop(tunTerminal, this.poll);
        return UnitType.INSTANCE;
    }
}
