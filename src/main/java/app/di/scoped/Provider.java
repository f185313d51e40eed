/*
 * Marker interface through which ScopedProvider.scope accepts a Factory; it adds no methods of its
 * own.
 */
package app.di.scoped;

import inject.Factory;

public interface Provider extends Factory {
}
