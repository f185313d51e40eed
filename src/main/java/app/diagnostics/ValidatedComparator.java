/*
 * Compares two NetworkCandidate objects on validated alone. It passes the right argument's flag
 * before the left's, which reverses the order and so puts validated candidates ahead.
 */
package app.diagnostics;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/* Orders validated candidates first. */
public final class ValidatedComparator implements Comparator {
    public final int compare(Object left, Object right) {
        return ComparisonsKt.compareValues(Boolean.valueOf(((NetworkCandidate) right).validated), Boolean.valueOf(((NetworkCandidate) left).validated));
    }
}
