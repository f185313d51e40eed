/*
 * Value type that pairs a handle with a generation. Equality and hashing both use the two numbers
 * together.
 */
package vpn.control;

/**
 * Identifies a connection attempt by its handle and generation.
 */
public final class Attempt {
    public final long handle;
    public final long generation;

    public Attempt(long handle, long generation) {
        this.handle = handle;
        this.generation = generation;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Attempt)) {
            return false;
        }
        Attempt attempt = (Attempt) obj;
        // Two attempts are equal only when both handle and generation match. The same handle with
        // another generation is a different attempt.
        if (this.handle != attempt.handle) {
            return false;
        }
        return this.generation == attempt.generation;
    }

    @Override
    public final int hashCode() {
        // Computes 31 * hash(handle) + hash(generation) in wrapping int arithmetic. For example,
        // handle 1 with generation 2 gives 33, while swapping them gives 63.
        return Long.hashCode(this.generation) + (Long.hashCode(this.handle) * 31);
    }

    @Override
    public final String toString() {
        return "Attempt(handle=" + this.handle + ", generation=" + this.generation + ")";
    }
}
