/*
 * One traffic sample of the tunnel: running byte totals in each direction, the wall-clock time it
 * was taken, and the bytes moved in each direction over the interval since the previous sample.
 */
package vn.lanriza.softether

data class SoftEtherTrafficSnapshot(
    val inBytes: Long,
    val outBytes: Long,
    val timestampMs: Long,
    val diffInBytes: Long,
    val diffOutBytes: Long,
    val intervalMs: Long,
)
