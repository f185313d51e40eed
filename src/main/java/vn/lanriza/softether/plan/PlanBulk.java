/*
 * Budgets time for bulk proofs on lanes 0 to 2. The pre-proof estimate and relogin reserve are
 * larger when the argument is 1 or 2. bulkFits and proofWithinMs take the estimate and an adaptive
 * reserve off the remaining time. noTimeBits turns lanes that don't fit into RudpBulk no-time
 * bits, and lanesToRemember picks masked lanes that RudpBulk remembers.
 */
package vn.lanriza.softether.plan;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.IntRange;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import vn.lanriza.softether.util.RudpBulk;

public final class PlanBulk {
    public static final PlanBulk INSTANCE = new PlanBulk();
    public static final long MIN_PROOF_MS = 2400;
    public static final long SIZE_CHECK_MS = 200;

    public final long adaptiveReserveMs(long estimateMs) {
        // The reserve input is 1.2 times the estimate plus 500 ms in integer math, e.g. 3500 gives
        // 4700, and is handed to coerceIn with 2500 and 5000.
        return RangesKt.coerceIn((6 * estimateMs) / 5 + 500, 2500L, 5000L);
    }

    public final boolean bulkFits(long remainingMs, int bits) {
        long estimateMs = preProofEstimateMs(bits);
        // A proof fits when at least MIN_PROOF_MS (2400 ms) is left after the estimate and its
        // reserve are taken from the remaining time.
        return (remainingMs - estimateMs) - adaptiveReserveMs(estimateMs) >= MIN_PROOF_MS;
    }

    public final int proofWithinMs(long remainingMs, long estimateMs) {
        // Uses the same subtraction as bulkFits, handed to coerceIn with 1 and Integer.MAX_VALUE
        // before narrowing to int.
        return (int) RangesKt.coerceIn((remainingMs - estimateMs) - adaptiveReserveMs(estimateMs), 1L, 2147483647L);
    }

    // ORs together the no-time bits of every lane (0..2) whose bulk proof no longer fits.
    public final int noTimeBits(long remainingMs) {
        int bits = 0;
        // Checks lanes 0, 1 and 2 inclusive, and each index doubles as the bits argument of
        // bulkFits.
        Iterable iterable = new IntRange(0, 2);
        List lanes = new ArrayList<>();
        for (Object lane : iterable) {
            int index = ((Number) lane).intValue();
            if (!INSTANCE.bulkFits(remainingMs, index)) {
                lanes.add(lane);
            }
        }
        Iterator iterator = lanes.iterator();
        while (iterator.hasNext()) {
            int index = ((Number) iterator.next()).intValue();
            // The bits of every failing lane are merged, so the result is 0 when all three fit.
            bits |= RudpBulk.INSTANCE.noTimeBit(index);
        }
        return bits;
    }

    public final boolean retryWithoutBulkFits(long remainingMs, int bits) {
        // A retry needs at least the larger of 3000 ms and the relogin reserve, which is 4000 ms
        // for bits 1 or 2 and 3000 ms otherwise.
        return remainingMs >= Math.max(3000L, reloginReserveMs(bits));
    }

    public final List<Integer> lanesToRemember(int laneMask, Function1 whyOf) {
        Intrinsics.checkNotNullParameter(whyOf, "whyOf");
        Iterable range = new IntRange(0, 2);
        List lanes = new ArrayList<>();
        for (Object lane : range) {
            int index = ((Number) lane).intValue();
            // A lane is kept only if its bit is set in laneMask and RudpBulk.remembered accepts
            // the code whyOf gives for it; mask 0b101 considers lanes 0 and 2 only.
            if ((laneMask & (1 << index)) != 0 && RudpBulk.INSTANCE.remembered(((Number) whyOf.invoke(Integer.valueOf(index))).intValue())) {
                lanes.add(lane);
            }
        }
        return lanes;
    }

    public final long preProofEstimateMs(int bits) {
        return (bits == 1 || bits == 2) ? 4500L : 3500L;
    }

    public final long reloginReserveMs(int bits) {
        return (bits == 1 || bits == 2) ? 4000L : 3000L;
    }
}
