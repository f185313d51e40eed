/*
 * Exposes Wire.isId through the function interface: invoke narrows the Object argument to String,
 * delegates to the Wire receiver, and returns true or false boxed.
 */
package vn.lanriza.softether.plan;

import functions.LogSink;

import jvmruntime.FunctionReference;
import jvmruntime.ActionMatchers;

public final /* synthetic */ class IdChecker extends FunctionReference implements LogSink {
    public IdChecker(int i, Object obj, Class cls, String str, String str2, int i2) {
        super(i, obj, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        ActionMatchers.checkNotNullParameter(str, "p0");
        return ((Wire) receiver).isId(str);
    }
}
