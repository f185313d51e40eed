/*
 * Counts only what the TUN accepted, for either one write or a polled batch; writeBatch drives the
 * caller-supplied writes and tallies each result on its own.
 */
package vn.lanriza.softether.util

/**
 * Fail-closed byte accounting for the TUN write path. Bytes are counted ONLY for
 * packets the TUN actually accepted: a write error or short result must not inflate
 * the traffic stats.
 */
internal object TrafficCount {
	/** Bytes to count for a `len`-byte packet given the TUN `written` result. */
	fun sent(len: Int, written: Int): Long = if (written > 0) len.toLong() else 0L

	/**
	 * Number of accepted packets and the sum of their lengths for one batch.
	 */
	data class Written(val packets: Int, val bytes: Long)

	/**
	 * Accounting for a polled BATCH. `lengths` describes consecutive packets (contiguous
	 * from offset 0, `0` = end); `write(offset, len)` performs one scattered TUN write (or
	 * a counting test provider). Each packet is written with its own result recorded
	 * against itself, so a rejected packet inside a batch can never inflate bytes nor be
	 * misattributed to a neighbor. Stops at the first empty slot.
	 */
	inline fun writeBatch(lengths: IntArray, write: (offset: Int, len: Int) -> Int): Written {
		var packets = 0
		var bytes = 0L
		var offset = 0
		for (len in lengths) {
			if (len == 0) break
			val written = write(offset, len)
			if (written > 0) {
				packets += 1
				bytes += len.toLong()
			}
			// The offset advances even after a rejected write, so the next packet is read from its
			// true position; e.g. lengths [100, 60, 0] write (0,100) then (100,60) and stop at the
			// 0.
			offset += len
		}
		return Written(packets, bytes)
	}
}
