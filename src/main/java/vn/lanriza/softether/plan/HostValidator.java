/*
 * Function-object form of Wire.isHost, so both the 253-character cap and the host pattern apply.
 * invoke casts the argument to String and the receiver to Wire before asking.
 */
package vn.lanriza.softether.plan;

import jvmruntime.FunctionReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final /* synthetic */ class HostValidator extends FunctionReference implements Function1 {
    public HostValidator(int i, Object obj, Class cls, String str, String str2, int i2) {
        super(i, obj, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "p0");
        return ((Wire) receiver).isHost(str);
    }
}
