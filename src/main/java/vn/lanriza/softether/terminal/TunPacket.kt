package vn.lanriza.softether.terminal

/**
 * An IP packet read from the tun, with its capture time.
 */
data class TunPacket(val data: ByteArray, val timestamp: Long = System.currentTimeMillis()) {
    val ipVersion: Int get() = if (data.isNotEmpty()) (data[0].toInt() ushr 4) and 0xF else 0
    val protocol: Int get() = if (data.size > 9) data[9].toInt() and 0xFF else 0 // IPv4 only

    // Packet bytes compare by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as TunPacket
        if (timestamp != other.timestamp) return false
        if (!data.contentEquals(other.data)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }
}
