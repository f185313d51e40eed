/*
 * Wraps System.currentTimeMillis as a Kotlin no-argument function returning a boxed Long.
 */
package app.log;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.FunctionReferenceImpl;

public final class CurrentTimeSupplier extends FunctionReferenceImpl implements Function0 {
    /**
     * The single shared instance carries reflection metadata naming System.currentTimeMillis, with
     * arity 0 and signature returning long.
     */
    public static final CurrentTimeSupplier INSTANCE = new CurrentTimeSupplier(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    public CurrentTimeSupplier(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Each call reads the wall clock fresh, so nothing is cached between calls.
        return Long.valueOf(System.currentTimeMillis());
    }
}
