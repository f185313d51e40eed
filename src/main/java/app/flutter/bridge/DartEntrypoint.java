/*
 * Names Dart code to run: a bundle path, a function name and an optional library, which the
 * two-argument constructor leaves null. equals and hashCode use only bundlePath and function, so
 * two entrypoints that differ only in library count as equal. Both of those fields must be
 * non-null for equality and hashing.
 */
package app.flutter.bridge;

public final class DartEntrypoint {
    public final String bundlePath;
    public final String function;
    public final String library;

    public DartEntrypoint(String bundlePath, String function) {
        this.bundlePath = bundlePath;
        this.library = null;
        this.function = function;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes rather than using instanceof; since the class is final, both
        // reject null and every other type alike.
        if (obj == null || DartEntrypoint.class != obj.getClass()) {
            return false;
        }
        DartEntrypoint dartEntrypoint = (DartEntrypoint) obj;
        if (!this.bundlePath.equals(dartEntrypoint.bundlePath) || !this.function.equals(dartEntrypoint.function)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hashCode = this.bundlePath.hashCode();
        // Gives 31 times the bundle path hash plus the function hash, the same two fields that
        // equals compares.
        return this.function.hashCode() + (hashCode * 31);
    }

    public final String toString() {
        return "DartEntrypoint( bundle path: " + this.bundlePath + ", function: " + this.function + " )";
    }

    /**
     * Sets all three fields, including a library that may be null.
     */
    public DartEntrypoint(String bundlePath, String library, String function) {
        this.bundlePath = bundlePath;
        this.library = library;
        this.function = function;
    }
}
