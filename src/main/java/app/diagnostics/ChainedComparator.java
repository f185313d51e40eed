/*
 * Extends a base comparator with one tie-break, chosen by mode. With mode 0 the base must be a
 * ValidatedComparator and ties are broken on active. With any other mode the base must be another
 * ChainedComparator and ties are broken on not being cellular. Nesting instances builds a chain
 * such as validated, then active, then non-cellular.
 */
package app.diagnostics;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ChainedComparator implements Comparator {
    public final int mode;
    public final Comparator base;

    public ChainedComparator(Comparator base, int mode) {
        this.mode = mode;
        this.base = base;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        int compare;
        // The cast of base depends on mode, so pairing a mode with the wrong base type throws
        // ClassCastException on the first compare.
        if (this.mode != 0) {
            compare = ((ChainedComparator) this.base).compare(left, right);
            if (compare == 0) {
                // Negating cellular and passing right first puts non-cellular candidates ahead of
                // cellular ones when the base reports a tie.
                return ComparisonsKt.compareValues(Boolean.valueOf(!((NetworkCandidate) right).cellular), Boolean.valueOf(!((NetworkCandidate) left).cellular));
            }
        } else {
            compare = ((ValidatedComparator) this.base).compare(left, right);
            if (compare == 0) {
                return ComparisonsKt.compareValues(Boolean.valueOf(((NetworkCandidate) right).active), Boolean.valueOf(((NetworkCandidate) left).active));
            }
        }
        return compare;
    }
}
