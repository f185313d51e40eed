/*
 * Exposes Wire.isHost through the function interface. invoke narrows its argument to String, calls
 * the Wire receiver, and returns its verdict boxed, total-length check included.
 */
package vn.lanriza.softether.plan;

import jvmruntime.FunctionReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final /* synthetic */ class HostChecker extends FunctionReference implements Function1 {
    public HostChecker(int i, Object obj, Class cls, String str, String str2, int i2) {
        super(i, obj, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "p0");
        return ((Wire) receiver).isHost(str);
    }
}
