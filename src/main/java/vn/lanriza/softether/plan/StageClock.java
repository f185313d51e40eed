/*
 * Tracks how much of a shared stage budget each node has used and how much it may still take.
 * Callers record use with spend and ask allowanceMs before starting a node. allowanceMs sums the
 * unused shares of the other pending nodes from spentMs and subtracts that sum from remainingMs,
 * which counts down to getEndMs.
 */
package vn.lanriza.softether.plan;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * One stage's time budget over the monotonic clock, shared among the stage's nodes:
 *
 * <ul>
 *   <li>each node's share is [budgetMs] divided by the node count; [spend] charges a node's
 *       account;</li>
 *   <li>[allowanceMs] gives a node the stage's remaining time minus the still unspent shares of
 *       the other pending nodes;</li>
 *   <li>the stage ends at [startMs] + [budgetMs], or at [deadlineMs] when that is earlier.</li>
 * </ul>
 *
 * Pure arithmetic: the caller passes "now", the class never reads the clock.
 */
public final class StageClock {

  public final long budgetMs;
  public final long startMs;
  public final List<String> nodes;
  public final Long deadlineMs;
  /**
   * Keyed by node name; a node with no entry has spent nothing. Only spend writes to it, and its
   * totals only grow.
   */
  public final HashMap<String, Long> spentMs = new HashMap<>();

  public StageClock(long budgetMs, long startMs, List<String> nodes, Long deadlineMs) {
    Intrinsics.checkNotNullParameter(nodes, "nodes");
    this.budgetMs = budgetMs;
    this.startMs = startMs;
    this.nodes = nodes;
    this.deadlineMs = deadlineMs;
  }

  /**
   * Example: a budget of 900 over three nodes gives 300 each. With another pending node that has
   * spent 100 and 500 ms left, 200 is held back and the result is 300. The asking node is skipped,
   * and a node past its share holds back nothing.
   */
  public final long allowanceMs(String node, long nowMs, Set<String> pending) {
    Intrinsics.checkNotNullParameter(node, "node");
    Intrinsics.checkNotNullParameter(pending, "pending");
    long others = 0L;
    for (String other : pending) {
      if (!Intrinsics.areEqual(other, node)) {
        // With no nodes the whole budget is one share. The division truncates, so 1000 over 3
        // gives 333.
        long each = nodes.isEmpty() ? budgetMs : budgetMs / (long) nodes.size();
        Long spent = spentMs.get(other);
        others += Math.max(0L, each - (spent == null ? 0L : spent.longValue()));
      }
    }
    return Math.max(0L, remainingMs(nowMs) - others);
  }

  public final long getBudgetMs() {
    return this.budgetMs;
  }

  public final long getEndMs() {
    long end = this.startMs + this.budgetMs;
    Long deadline = this.deadlineMs;
    return (deadline == null || deadline.longValue() >= end) ? end : deadline.longValue();
  }

  public final List<String> getNodes() {
    return this.nodes;
  }

  public final long getStartMs() {
    return this.startMs;
  }

  public final long remainingMs(long nowMs) {
    return Math.max(0L, getEndMs() - nowMs);
  }

  public final void spend(String node, long ms) {
    Intrinsics.checkNotNullParameter(node, "node");
    Long spent = this.spentMs.get(node);
    this.spentMs.put(node, Long.valueOf((spent == null ? 0L : spent.longValue()) + Math.max(0L, ms)));
  }

  /** Default-argument form: bit 8 of the mask leaves the deadline out. */
  public StageClock(long budgetMs, long startMs, List<String> nodes, Long deadlineMs, int mask, DefaultConstructorMarker marker) {
    this(budgetMs, startMs, nodes, (mask & 8) != 0 ? null : deadlineMs);
  }
}
