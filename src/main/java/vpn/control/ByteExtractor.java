/*
 * Returns, as a decimal string, one byte of a stored long at a given bit shift. For example,
 * 0x0A000001 with shift 24 gives "10".
 */
package vpn.control;

import kotlin.jvm.functions.Function1;

public final class ByteExtractor implements Function1 {
    public final long srcIp;

    public ByteExtractor(long srcIp) {
        this.srcIp = srcIp;
    }

    @Override
    public final Object invoke(Object obj) {
        int shift = (Integer) obj;
        return String.valueOf(this.srcIp >> shift & 0xffL);
    }
}
