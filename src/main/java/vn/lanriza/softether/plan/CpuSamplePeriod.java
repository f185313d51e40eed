/*
 * Holds CPU sampling period constants, 1000 ms and a maximum of 2000 ms.
 */
package vn.lanriza.softether.plan;

public final class CpuSamplePeriod {
    public static final long MAX_PERIOD_MS = 2000;
    public static final long PERIOD_MS = 1000;
    public static final CpuSamplePeriod INSTANCE = new CpuSamplePeriod();
}
