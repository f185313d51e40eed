/*
 * Function-object form of Wire.isHost, so both the 253-character cap and the host pattern apply.
 * invoke casts the argument to String and the receiver to Wire before asking.
 */
package vn.lanriza.softether.plan;

import functions.LogSink;

import jvmruntime.FunctionReference;
import jvmruntime.ActionMatchers;

public final /* synthetic */ class HostValidator extends FunctionReference implements LogSink {
    public HostValidator(int i, Object obj, Class cls, String str, String str2, int i2) {
        super(i, obj, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        ActionMatchers.checkNotNullParameter(str, "p0");
        return ((Wire) receiver).isHost(str);
    }
}
