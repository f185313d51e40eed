/*
 * Lets isUuid be passed where a one-argument function is expected. invoke needs a String argument
 * and a Wire receiver, and returns a boxed boolean for the lowercase plan-id grammar.
 */
package vn.lanriza.softether.plan;

import jvmruntime.FunctionReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final /* synthetic */ class UuidValidator extends FunctionReference implements Function1 {
    public UuidValidator(int i, Object obj, Class cls, String str, String str2, int i2) {
        super(i, obj, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "p0");
        return ((Wire) receiver).isUuid(str);
    }
}
