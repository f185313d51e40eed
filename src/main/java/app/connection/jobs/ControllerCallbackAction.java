/*
 * A zero-argument action that casts the inherited field f to ConnectionController, calls
 * onCallback on it and returns A1.i_2.a. The constructor forwards its details unchanged.
 */
package app.connection.jobs;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import vn.lanriza.softether.controller.ConnectionController;

public final class ControllerCallbackAction extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        ((ConnectionController) this.receiver).interruptAttempt();
        return Unit.INSTANCE;
    }

    public ControllerCallbackAction(int arity, Object receiver, Class owner, String name, String sig, int flags) {
        super(arity, receiver, owner, name, sig, flags);
    }
}
