/*
 * Wraps a single state string with value equality, hashing and a "Emit(state=...)" string form.
 */
package app.diagnostics;

import kotlin.jvm.internal.Intrinsics;

public final class EmitEvent {
    public final String state;

    public EmitEvent(String state) {
        this.state = state;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EmitEvent)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.state, ((EmitEvent) obj).state)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // state must be non-null to be hashed; equals goes through areEqual, but hashCode
        // dereferences state directly.
        return this.state.hashCode();
    }

    public final String toString() {
        return "Emit(state=" + this.state + ")";
    }
}
