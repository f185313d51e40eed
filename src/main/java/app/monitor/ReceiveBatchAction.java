/*
 * Adapts one nativeReceiveBatch call to a Function1 over a Long handle: the native side fills the
 * caller's buffer, per-packet lengths and timestamp slot in place, and the count it returns is
 * boxed as an Integer.
 */
package app.monitor;

import kotlin.jvm.functions.Function1;

import vn.lanriza.softether.controller.ConnectionController;

public final class ReceiveBatchAction implements Function1 {
    /**
     * Arrays are stored by reference, not copied, so the native call writes straight into the
     * caller's arrays.
     */
    public final byte[] buffer;
    public final ConnectionController controller;
    public final int[] lengths;
    public final long[] timestamps;

    public ReceiveBatchAction(ConnectionController connectionController, byte[] buffer, int[] lengths, long[] timestamps) {
        this.controller = connectionController;
        this.buffer = buffer;
        this.lengths = lengths;
        this.timestamps = timestamps;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        long longValue = (Long) obj;
        return Integer.valueOf(this.controller.client.nativeReceiveBatch(longValue, this.buffer, this.buffer.length, this.lengths, this.lengths.length, this.timestamps));
    }
}
