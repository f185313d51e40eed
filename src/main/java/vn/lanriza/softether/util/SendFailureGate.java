/*
 * Filters reports by failure sequence number and time, keeping the last accepted pair under the
 * instance lock.
 */
package vn.lanriza.softether.util;

/**
 * Squelches repeated reports about a send failure. A report for the newest
 * failure number goes through again only after [minIntervalMs], and a report
 * for an older failure number never does.
 */
public final class SendFailureGate {

    public final long minIntervalMs;
    public long lastSeq = Long.MIN_VALUE;
    public long lastReportAt;

    public SendFailureGate() {
        this(1000L);
    }

    public SendFailureGate(long minIntervalMs) {
        this.minIntervalMs = minIntervalMs;
    }

    public final synchronized boolean report(long seq, long at) {
        // With the default 1000 ms, report(5, 0) and report(5, 1200) pass but report(5, 500) does
        // not; a larger seq passes at once, and lastSeq starting at Long.MIN_VALUE lets a first
        // report through.
        if (seq == lastSeq && at - lastReportAt < minIntervalMs) {
            return false;
        }
        if (seq < lastSeq) {
            return false;
        }
        lastSeq = seq;
        lastReportAt = at;
        return true;
    }
}
