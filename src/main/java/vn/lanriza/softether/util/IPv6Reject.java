/*
 * Inspects raw IP packets and, for IPv6 ones, builds a refusal packet addressed back to the
 * sender. reply reads the fixed 40-byte header, picks a TCP RST or an ICMPv6 unreachable body, and
 * passes it to buildIpv6Packet with source and destination swapped; that method fills the checksum
 * through checksum and prepends a new IPv6 header. readUint32 and writeUint32 are big-endian
 * helpers for TCP sequence numbers. No state is kept between calls.
 */
package vn.lanriza.softether.util;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class IPv6Reject {
    public static final IPv6Reject INSTANCE = new IPv6Reject();

    public final boolean isIPv6(byte[] buf, int offset, int length) {
        Intrinsics.checkNotNullParameter(buf, "buf");

        // Empty input is not IPv6; only the first byte is read, the rest of length is not checked.
        if (length < 1) {
            return false;
        }

        // The version is the high nibble of the first byte, e.g. 0x60 gives 6 and 0x45 gives 4.
        int version = (buf[offset] & 255) >> 4;
        return version == 6;
    }

    /**
     * Returns an unsigned value in a long, so bytes FF FF FF FF give 4294967295, not -1.
     */
    public static long readUint32(byte[] b, int o) {
        return (long) (b[o] & 255) << 24 | (long) (b[o + 1] & 255) << 16 | (long) (b[o + 2] & 255) << 8 | (b[o + 3] & 255);
    }

    /**
     * Writes only the low 32 bits of v, most significant byte first.
     */
    public static void writeUint32(long v, byte[] b, int o) {
        b[o] = (byte) (v >> 24);
        b[o + 1] = (byte) (v >> 16);
        b[o + 2] = (byte) (v >> 8);
        b[o + 3] = (byte) v;
    }

    // Builds a rejection for an IPv6 packet, sent from its destination back
    // to its source: a TCP RST for TCP, otherwise an ICMPv6 destination
    // unreachable (administratively prohibited) quoting the packet. Returns
    // null for multicast destinations, an unspecified source, incoming RSTs
    // and ICMPv6 error messages.
    public final byte[] reply(byte[] buf, int offset, int length) {
        Intrinsics.checkNotNullParameter(buf, "buf");

        if (length < 40) {
            return null;
        }

        int version = (buf[offset] & 255) >> 4;

        if (version != 6) {
            return null;
        }

        // Works on a copy, so the caller's buffer is not modified and fields can be read from
        // index 0.
        byte[] packet = ArraysKt.copyOfRange(buf, offset, offset + length);

        // The source address is bytes 8-23 and the destination is bytes 24-39 of the fixed header.
        byte[] src = ArraysKt.copyOfRange(packet, 8, 24);

        byte[] dst = ArraysKt.copyOfRange(packet, 24, 40);

        // A first destination byte of 0xff marks a multicast address.
        if ((dst[0] & 255) == 255) {
            return null;
        }

        // The body returns at the first nonzero source byte, so only an all-zero source reaches
        // the final null.
        for (int i = 0; i < src.length; i++) {
            if (src[i] != 0) {

                // Only the header's own next-header byte is checked (6 is TCP, 58 is ICMPv6); a
                // packet with extension headers falls to the ICMPv6 branch.
                int nextHeader = packet[6] & 255;

                // Do not answer TCP RST to another TCP RST.
                if (nextHeader == 6) {
                    if (packet.length < 40 + 20) {
                        return null;
                    }

                    byte[] tcp = ArraysKt.copyOfRange(packet, 40, packet.length);

                    // Flag bits used: FIN = 1, SYN = 2, RST = 4, ACK = 16.
                    byte flags = tcp[13];

                    if ((flags & 4) == 0) {
                        int tcpHeaderLen = ((tcp[12] & 255) >> 4) * 4;

                        // The segment length is the IPv6 payload length minus the TCP header; SYN
                        // and FIN each count as one more. Example: a bare SYN with payload length
                        // 20 and a 20-byte header gives 0 + 1 = 1.
                        long payload = Math.max(0, ((packet[4] & 255) << 8 | packet[5] & 255) - tcpHeaderLen);

                        if ((flags & 2) != 0) {
                            ++payload;
                        }

                        if ((flags & 1) != 0) {
                            ++payload;
                        }

                        long seq = readUint32(tcp, 4);

                        long ack = readUint32(tcp, 8);

                        byte[] rst = new byte[20];

                        // Source and destination ports are swapped for the reply.
                        rst[0] = tcp[2];
                        rst[1] = tcp[3];
                        rst[2] = tcp[0];
                        rst[3] = tcp[1];

                        // If the packet carries ACK, the RST takes its sequence number from that
                        // ack and sets only RST; otherwise it acknowledges seq + length with
                        // RST|ACK (20), masked to 32 bits so 0xFFFFFFFF + 1 wraps to 0.
                        if ((flags & 16) != 0) {
                            writeUint32(ack, rst, 4);
                            rst[13] = 4;
                        } else {
                            writeUint32(0xffffffffL & (seq + payload), rst, 8);
                            rst[13] = 20;
                        }

                        // 80 is 0x50: a data offset of 5 words, a 20-byte header with no options.
                        rst[12] = 80;

                        // 16 is the TCP checksum offset.
                        return buildIpv6Packet(dst, src, 6, rst, 16);
                    }

                    return null;
                } else if (nextHeader == 58 && packet.length > 40 && (packet[40] & 255) < 128) {
                    return null;
                } else {
                    // 1280-byte minimum MTU minus the IPv6 and ICMPv6 headers.
                    int maxReply = 1232;

                    int sz = Math.min(packet.length, maxReply);

                    byte[] quoted = ArraysKt.copyOfRange(packet, 0, sz);

                    // The ICMPv6 header is type 1, code 1, a zeroed checksum and four unused
                    // bytes, followed by the quoted packet.
                    byte[] icmp = ArraysKt.plus(new byte[]{1, 1, 0, 0, 0, 0, 0, 0}, quoted);

                    return buildIpv6Packet(dst, src, 58, icmp, 2);
                }
            }
        }

        return null;
    }

    /**
     * Computes the one's-complement sum of big-endian 16-bit words over the pseudo-header and then
     * the upper-layer data; an odd trailing byte is taken as the high byte of a word whose low
     * byte is zero.
     */
    public final int checksum(byte[] src, byte[] dst, int nextHdr, byte[] upper) {
        Intrinsics.checkNotNullParameter(src, "src");
        Intrinsics.checkNotNullParameter(dst, "dst");
        Intrinsics.checkNotNullParameter(upper, "upper");

        int length = upper.length;

        // IPv6 pseudo-header: source, destination, upper-layer length, zero padding, next header.
        byte[] pseudo = ArraysKt.plus(ArraysKt.plus(src, dst), new byte[]{
                (byte) (length >> 24),
                (byte) (length >> 16),
                (byte) (length >> 8),
                (byte) length,
                0,
                0,
                0,
                (byte) nextHdr});

        long sum = 0L;

        for (byte[] base : new byte[][]{pseudo, upper}) {
            int i = 0;

            while (i + 1 < base.length) {
                sum += ((base[i] & 255) << 8) | (base[i + 1] & 255);
                i += 2;
            }

            if (i < base.length) {
                sum += (base[i] & 255) << 8;
            }
        }

        // Folds carries back in until the sum fits in 16 bits, e.g. 0x1FFFE becomes 0xFFFE + 1 =
        // 0xFFFF.
        while ((sum >> 16) != 0L) {
            sum = (sum & 65535L) + (sum >> 16);
        }

        int result = (int) ~sum & 65535;

        // A computed 0 is sent as 0xFFFF; both mean zero in one's complement.
        if (result == 0) {
            result = 65535;
        }

        return result;
    }

    public final byte[] buildIpv6Packet(byte[] src, byte[] dst, int nextHdr, byte[] payload, int checksumOffset) {
        // The sum covers the checksum field itself, so it must be zero on entry; both callers
        // build bodies with those bytes zero. The payload array is changed in place.
        int sum = checksum(src, dst, nextHdr, payload);

        payload[checksumOffset] = (byte) (sum >> 8);
        payload[checksumOffset + 1] = (byte) sum;

        // Version 6 with zero traffic class and flow label, then the payload length big-endian,
        // the next header, and a hop limit of 64.
        byte[] header = new byte[]{
                0x60,
                0x00,
                0x00,
                0x00,
                (byte) (payload.length >> 8),
                (byte) payload.length,
                (byte) nextHdr,
                64};

        return ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(header, src), dst), payload);
    }
}
