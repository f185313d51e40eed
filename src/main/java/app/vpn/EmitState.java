/*
 * Holds one state name to emit; two instances are equal when their state strings match, and two
 * null states also count as equal.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

/** Trạng thái cần phát ra. */
public final class EmitState {
    public final String state;

    public EmitState(final String state) {
        this.state = state;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EmitState)) {
            return false;
        }
        final EmitState other = (EmitState) o;
        return Intrinsics.areEqual(state, other.state);
    }

    @Override
    public int hashCode() {
        // Unlike equals, this needs a non-null state, or it throws.
        return state.hashCode();
    }

    @Override
    public String toString() {
        return "Emit(state=" + state + ")";
    }
}
