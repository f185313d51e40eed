/*
 * Offers two shared no-argument functions. Whichever instance is used, invoke always returns null,
 * because both switch branches yield null.
 */
package app.log;

import kotlin.jvm.functions.Function0;

public final class NullSupplier implements Function0 {
    public static final NullSupplier NULL_INSTANCE = new NullSupplier(0);
    public static final NullSupplier EMPTY_INSTANCE = new NullSupplier(1);
    public final int kind;

    public NullSupplier(int i) {
        this.kind = i;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The kind value selects a branch, but both branches give the same result.
        switch (this.kind) {
            case 0:
                return null;
            default:
                return null;
        }
    }
}
