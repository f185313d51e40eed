/*
 * Performs one nativeReceiveBatch call for ReceiveLoop and returns its count boxed as an Integer.
 * The session handle arrives as a Long, and the buffer, lengths and activity arrays are shared
 * with the loop, which reads them afterwards.
 */
package app.connection.jobs;

import kotlin.jvm.functions.Function1;

import vn.lanriza.softether.controller.ConnectionController;

public final class ReceiveBatchFunction implements Function1 {
    public final long[] activity;
    public final byte[] buffer;
    public final ConnectionController controller;
    public final int[] lengths;

    public ReceiveBatchFunction(ConnectionController controller, byte[] buffer, int[] lengths, long[] activity) {
        this.controller = controller;
        this.buffer = buffer;
        this.lengths = lengths;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object p1) {
        // Both capacities are taken from the arrays themselves, so the 65535-byte buffer and the
        // 32-entry lengths array created in ReceiveLoop bound each batch.
        return Integer.valueOf(this.controller.client.nativeReceiveBatch(((Long) p1).longValue(), this.buffer, this.buffer.length, this.lengths, this.lengths.length, this.activity));
    }
}
