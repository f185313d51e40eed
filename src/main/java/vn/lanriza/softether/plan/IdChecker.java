/*
 * Exposes Wire.isId through the function interface: invoke narrows the Object argument to String,
 * delegates to the Wire receiver, and returns true or false boxed.
 */
package vn.lanriza.softether.plan;

import jvmruntime.FunctionReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final /* synthetic */ class IdChecker extends FunctionReference implements Function1 {
    public IdChecker(int i, Object obj, Class cls, String str, String str2, int i2) {
        super(i, obj, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "p0");
        return ((Wire) receiver).isId(str);
    }
}
