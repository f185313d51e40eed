/*
 * Runs a terminal's read loop as a coroutine body. It enters the terminal's gate, then passes the
 * terminal and the poll to the terminal's read loop, and returns Unit when that call returns.
 * invoke builds a fresh instance through create, which carries the same terminal and poll with the
 * new continuation, and runs it at once.
 */
package vpn.tun;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import kotlin.ResultKt;

import vn.lanriza.softether.terminal.TunPoll;
import vn.lanriza.softether.terminal.TunTerminal;

public final class ReadLoopJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TunTerminal terminal;
    public final TunPoll poll;

    public ReadLoopJob(TunTerminal tunTerminal, TunPoll tunPoll, Continuation continuation) {
        super(2, continuation);
        this.terminal = tunTerminal;
        this.poll = tunPoll;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((ReadLoopJob) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReadLoopJob(this.terminal, this.poll, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        TunTerminal tunTerminal = this.terminal;
        // The gate is entered before the read loop starts, never after it.
        tunTerminal.gate.enter();
        tunTerminal.readLoop(this.poll);
        return Unit.INSTANCE;
    }
}
