/*
 * Carries one snapshot of native packet and byte counters plus R-UDP status, and reports
 * accelerator buffer sizes only while R-UDP is enabled.
 */
package vn.lanriza.softether.client

data class NativeStats(
    val txPackets: Long,
    val txBytes: Long,
    val rxPackets: Long,
    val rxBytes: Long,
    val rxSkippedBlocks: Long,
    val rudpOverflowCount: Long,
    val rudpRxPackets: Long,
    val rudpTickGaps: Long,
    val rudpDataSuspended: Boolean,
    val rudpEnabled: Boolean = false,
    val rudpActive: Boolean = false,
    val accelRxBuf: Long = 0,
    val accelTxBuf: Long = 0
) {
    /** Non-zero accel buffer sizes; empty when R-UDP is not enabled. */
    fun accelBufStatus(): Map<String, Long> {
        if (!rudpEnabled) return emptyMap()
        return buildMap {
            // For example, accelRxBuf = 4096 and accelTxBuf = 0 give a single entry,
            // accelRxBufBytes mapped to 4096.
            if (accelRxBuf > 0) put("accelRxBufBytes", accelRxBuf)
            if (accelTxBuf > 0) put("accelTxBufBytes", accelTxBuf)
        }
    }
}
