/*
 * A zero-argument action that casts the inherited field f to ConnectionController, calls
 * onCallback on it and returns A1.i_2.a. The constructor forwards its details unchanged.
 */
package app.connection.jobs;

import vn.lanriza.softether.controller.ConnectionController;

public final class ControllerCallbackAction extends O1.g_2 implements N1.a_2 {
    @Override
    public final Object a() {
        ((ConnectionController) this.f).onCallback();
        return A1.i_2.a;
    }

    public ControllerCallbackAction(int arity, Object receiver, Class owner, String name, String sig, int flags) {
        super(arity, receiver, owner, name, sig, flags);
    }
}
