/*
 * Wraps a Provider so that its get runs at most once and the result is reused. scope returns
 * existing ScopedProvider instances unchanged, so nothing is wrapped twice. get uses
 * double-checked locking on the volatile fields. Once a value is stored the provider reference is
 * dropped, and later calls return the cached value without locking.
 */
package app.di.scoped;

import inject.Factory;

public final class ScopedProvider implements Factory {
    /**
     * A private sentinel marks "not yet computed", which lets null be cached as a real result.
     */
    public static final Object UNSET = new Object();
    public volatile Object instance;
    public volatile Provider provider;

    public static Factory scope(Provider provider) {
        if ((Object) provider instanceof ScopedProvider) {
            return provider;
        }
        ScopedProvider scopedProvider = new ScopedProvider();
        scopedProvider.instance = UNSET;
        scopedProvider.provider = provider;
        return scopedProvider;
    }

    @Override // inject.Factory
    public final Object get() {
        Object current = this.instance;
        Object unset = UNSET;
        if (current != unset) {
            return current;
        }
        // double-checked: the provider is called once and then released
        Object result;
        synchronized (this) {
            result = this.instance;
            if (result == unset) {
                result = this.provider.get();
                // A recursive get on the same thread can enter the lock again and store a value
                // first; a different result there signals a circular dependency.
                Object existing = this.instance;
                if (existing != unset && existing != result) {
                    throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + existing + " & " + result + ". This is likely due to a circular dependency.");
                }
                this.instance = result;
                // The provider is only needed until the first value is stored; clearing it
                // releases whatever it references.
                this.provider = null;
            }
        }
        return result;
    }
}
