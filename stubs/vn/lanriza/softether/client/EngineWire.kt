/*
 * Stand-in (the native engine library is not in this build): the framed wire protocol spoken by
 * the SoftEtherClient stand-in and the vpnserver stand-in over plain TCP, and the IPv4/ICMP
 * helpers both use. A frame is a 4-byte big-endian length (type byte + payload), a type byte and
 * the payload. Control payloads are "key=value" lines in UTF-8; DATA carries one IPv4 packet.
 */
package vn.lanriza.softether.client

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

internal object EngineWire {
    const val HELLO = 1
    const val WELCOME = 2
    const val AUTH = 3
    const val AUTH_OK = 4
    const val REJECT = 5
    const val DHCP_DISCOVER = 6
    const val DHCP_OFFER = 7
    const val DHCP_REQUEST = 8
    const val DHCP_ACK = 9
    const val DHCP_NAK = 10
    const val DATA = 11
    const val KEEPALIVE = 12
    const val BYE = 13
    const val SIZES = 14

    const val MAX_PAYLOAD = 65535

    class Frame(val type: Int, val payload: ByteArray)

    fun write(out: DataOutputStream, type: Int, payload: ByteArray, off: Int = 0, len: Int = payload.size) {
        out.writeInt(len + 1)
        out.writeByte(type)
        out.write(payload, off, len)
        out.flush()
    }

    fun write(out: DataOutputStream, type: Int, fields: Map<String, Any?>) = write(out, type, encode(fields))

    fun read(input: DataInputStream): Frame {
        val len = input.readInt()
        if (len < 1 || len > MAX_PAYLOAD + 1) throw IOException("bad frame length $len")
        val type = input.readUnsignedByte()
        val payload = ByteArray(len - 1)
        input.readFully(payload)
        return Frame(type, payload)
    }

    fun encode(fields: Map<String, Any?>): ByteArray =
        fields.entries.joinToString("") { "${it.key}=${it.value ?: ""}\n" }.toByteArray(Charsets.UTF_8)

    fun decode(payload: ByteArray): Map<String, String> =
        String(payload, Charsets.UTF_8).lines().filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }

    fun hex(bytes: ByteArray?): String = bytes?.joinToString("") { "%02x".format(it) } ?: ""

    /** Dotted IPv4 text to its 4 bytes, or null when the text is not a dotted IPv4 address. */
    fun ipv4(text: String): ByteArray? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        val out = ByteArray(4)
        for (i in 0..3) out[i] = (parts[i].toIntOrNull()?.takeIf { it in 0..255 } ?: return null).toByte()
        return out
    }

    fun ipv4Text(buf: ByteArray, off: Int): String =
        (0..3).joinToString(".") { (buf[off + it].toInt() and 0xff).toString() }

    fun prefixLength(mask: String): Int =
        ipv4(mask)?.sumOf { Integer.bitCount(it.toInt() and 0xff) } ?: 0

    /** Internet checksum of buf[off, off+len). */
    fun checksum(buf: ByteArray, off: Int, len: Int): Int {
        var sum = 0L
        var i = 0
        while (i + 1 < len) {
            sum += ((buf[off + i].toInt() and 0xff) shl 8) or (buf[off + i + 1].toInt() and 0xff)
            i += 2
        }
        if (i < len) sum += (buf[off + i].toInt() and 0xff) shl 8
        while (sum shr 16 != 0L) sum = (sum and 0xffff) + (sum shr 16)
        return sum.inv().toInt() and 0xffff
    }

    fun put16(buf: ByteArray, off: Int, v: Int) {
        buf[off] = (v shr 8).toByte(); buf[off + 1] = v.toByte()
    }

    fun get16(buf: ByteArray, off: Int): Int = ((buf[off].toInt() and 0xff) shl 8) or (buf[off + 1].toInt() and 0xff)

    /** Fills in the IPv4 header checksum and the ICMP checksum of the packet in buf[0, len). */
    fun sealIcmp(buf: ByteArray, len: Int) {
        val ihl = (buf[0].toInt() and 0x0f) * 4
        put16(buf, 10, 0)
        put16(buf, 10, checksum(buf, 0, ihl))
        put16(buf, ihl + 2, 0)
        put16(buf, ihl + 2, checksum(buf, ihl, len - ihl))
    }

    /** An IPv4 ICMP echo (type 8 request, 0 reply) of totalLen bytes from src to dst, DF set. */
    fun icmpEcho(src: ByteArray, dst: ByteArray, type: Int, id: Int, seq: Int, totalLen: Int): ByteArray {
        val p = ByteArray(totalLen)
        p[0] = 0x45
        put16(p, 2, totalLen)
        put16(p, 6, 0x4000)
        p[8] = 64
        p[9] = 1
        System.arraycopy(src, 0, p, 12, 4)
        System.arraycopy(dst, 0, p, 16, 4)
        p[20] = type.toByte()
        put16(p, 24, id)
        put16(p, 26, seq)
        for (i in 28 until totalLen) p[i] = i.toByte()
        sealIcmp(p, totalLen)
        return p
    }
}
