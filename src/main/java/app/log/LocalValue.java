/*
 * Gives each thread its own value, created by the supplier the first time that thread reads it.
 */
package app.log;

public final class LocalValue extends ThreadLocal {
    public final ValueSupplier supplier;

    public LocalValue(ValueSupplier valueSupplier) {
        this.supplier = valueSupplier;
    }

    @Override // java.lang.ThreadLocal
    public final Object initialValue() {
        return this.supplier.get();
    }
}
