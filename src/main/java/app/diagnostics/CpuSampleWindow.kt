/*
 * The CPU sample window of the current tunnel (TunnelController.cpuSampler): the processor count
 * and clock ticks per second read once, the samples of about the last three seconds and the last
 * statistics built from them.
 */
package app.diagnostics

class CpuSampleWindow(val processors: Int, val clockTick: Long) {
    val samples = ArrayDeque<CpuSample>()
    @Volatile var lastCpuStats: Map<String, Any?>? = null

    companion object {
        /** The thermal pressure words a CPU statistics map may carry. */
        val THERMAL_PRESSURES = setOf("nominal", "fair", "serious", "critical")
    }
}

/** One reading: monotonic milliseconds and the process's CPU ticks at that time. */
data class CpuSample(val monoMs: Long, val ticks: Long)

/**
 * Thermal status (PowerManager.THERMAL_STATUS_*) and power-save readings, null while unknown;
 * AutoPlanner keeps them current while a plan runs.
 */
class PowerState {
    @Volatile var thermalStatus: Int? = null
    @Volatile var powerSave: Boolean? = null
    @Volatile var batterySaver: Boolean? = null
}
