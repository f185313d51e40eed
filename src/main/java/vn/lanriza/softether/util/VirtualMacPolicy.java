/*
 * Holds the MAC state behind mac and noteNoLease, both synchronized on the instance, while
 * Companion.isNoLease tests a status array for the no-lease case.
 */
package vn.lanriza.softether.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public final class VirtualMacPolicy {

    public static final Companion Companion = new Companion(null);

    public static final int DHCP_NO_ANSWER_INDEX = 7;

    public final Function0 installId;

    public final Function0 random;

    public byte[] cachedMac;

    public byte[] oneOffMac;

    public VirtualMacPolicy(Function0 installId, Function0 random, int defaultsMask, DefaultConstructorMarker marker) {
        // When bit 2 of defaultsMask is set, random is replaced by a generator of six SecureRandom bytes.
        this(installId, (defaultsMask & 2) != 0 ? () -> {
            byte[] bytes = new byte[6];
            new SecureRandom().nextBytes(bytes);
            return bytes;
        } : random);
    }

    public final synchronized boolean isOneOff() {
        return oneOffMac != null;
    }

    /**
     * The one-off MAC after a failed lease, else the one derived from the install
     * id, else a random one kept for this instance.
     */
    public final synchronized byte[] mac() throws NoSuchAlgorithmException {
        byte[] out = this.oneOffMac;
        // A null from derive falls through to the cached random MAC, which is created once, on
        // first need.
        if (out == null && (out = VirtualMac.INSTANCE.derive((String) this.installId.invoke())) == null && (out = this.cachedMac) == null) {
            // Arrays.copyOf truncates or zero-pads the output of random to exactly six bytes.
            byte[] fresh = Arrays.copyOf((byte[]) this.random.invoke(), 6);
            this.cachedMac = fresh;
            out = fresh;
        }
        // Returns a copy so that callers cannot change the stored MAC.
        return Arrays.copyOf(out, out.length);
    }

    public final synchronized void noteNoLease() {
        // Each call draws a new MAC, and this class never clears it, so mac returns it from then
        // on.
        this.oneOffMac = Arrays.copyOf((byte[]) this.random.invoke(), 6);
    }

    public VirtualMacPolicy(Function0 installId, Function0 random) {
        this.installId = installId;
        this.random = random;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
        }

        public final boolean isNoLease(int[] status) {
            // The length check keeps index 7 in bounds; a null or short array reads as false.
            return status != null && status.length > VirtualMacPolicy.DHCP_NO_ANSWER_INDEX && status[0] == 0 && status[VirtualMacPolicy.DHCP_NO_ANSWER_INDEX] == 1;
        }
    }
}
