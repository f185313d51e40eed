/*
 * A zero-argument action that casts the inherited receiver to ConnectionController, calls
 * interruptAttempt on it and returns Unit.INSTANCE. The constructor forwards its details unchanged.
 */
package app.connection.jobs;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import vn.lanriza.softether.controller.ConnectionController;

public final class InterruptAttemptAction extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        ((ConnectionController) this.receiver).interruptAttempt();
        return Unit.INSTANCE;
    }

    public InterruptAttemptAction(int arity, Object receiver, Class owner, String name, String sig, int flags) {
        super(arity, receiver, owner, name, sig, flags);
    }
}
