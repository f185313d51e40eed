/*
 * Function-object form of Wire.isId: the receiver must be a Wire and the argument a String, or the
 * casts in invoke fail. The answer comes back boxed as an Object.
 */
package vn.lanriza.softether.plan;

import jvmruntime.FunctionReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final /* synthetic */ class IdValidator extends FunctionReference implements Function1 {
    public IdValidator(int i, Object obj, Class cls, String str, String str2, int i2) {
        super(i, obj, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "p0");
        return ((Wire) receiver).isId(str);
    }
}
