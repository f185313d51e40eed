/*
 * Wraps Wire.isRev as a one-argument function object. invoke casts its argument to String and
 * returns the boxed result from the Wire held as receiver, so a non-String argument fails the
 * cast.
 */
package vn.lanriza.softether.plan;

import jvmruntime.FunctionReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final /* synthetic */ class RevValidator extends FunctionReference implements Function1 {
    public RevValidator(int i, Object obj, Class cls, String str, String str2, int i2) {
        super(i, obj, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "p0");
        return ((Wire) receiver).isRev(str);
    }
}
