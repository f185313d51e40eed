/*
 * Pulls packet batches for one session generation from the native client and writes them to the
 * TUN terminal until the controller disconnects, begins stopping, or hands the handle to a newer
 * generation. Each pass runs a ReceiveBatchAction through handleGuard.withHandle, records native
 * activity with the keepalive manager and updates the traffic counters. A negative result logs the
 * terminal reason and asks the native side to prepare a reconnect; a thrown error hands a
 * BackoffDelayJob to the controller's scope. The buffers are allocated once and reused on every
 * pass.
 */
package app.monitor;

import android.util.Log;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import vn.lanriza.softether.client.protocol.KeepAliveManager;
import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.terminal.TunTerminal;
import vn.lanriza.softether.util.TrafficCount;

public final class ReceiveLoop extends L1.h_2 implements Function2 {
    private final ConnectionController this$0;
    public final long generation;
    public final KeepAliveManager keepAliveManager;
    public final TunTerminal terminal;

    public ReceiveLoop(ConnectionController connectionController, long generation, KeepAliveManager keepAliveManager, TunTerminal tunTerminal, J1.d_2 completion) {
        super(2, completion);
        this.this$0 = connectionController;
        this.generation = generation;
        this.keepAliveManager = keepAliveManager;
        this.terminal = tunTerminal;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        b2.t_2 scope = (b2.t_2) obj;
        // A fresh copy bound to the given completion runs the whole loop through k; k's return
        // value is dropped and Unit is returned.
        ReceiveLoop loop = (ReceiveLoop) i((J1.d_2) obj2, scope);
        Unit unit = Unit.INSTANCE;
        loop.k(unit);
        return unit;
    }

    @Override
    public final J1.d_2 i(J1.d_2 completion, Object obj) {
        return new ReceiveLoop(this.this$0, this.generation, this.keepAliveManager, this.terminal, completion);
    }

    @Override
    public final Object k(Object obj) {
        KeepAliveManager keepAliveManager = this.keepAliveManager;
        long generation = this.generation;
        a.a_2.C(obj);
        // Scratch space reused every pass: 65535 bytes of packet data, up to 32 packet lengths,
        // and one activity timestamp filled by the native call.
        byte[] buffer = new byte[65535];
        int[] lengths = new int[32];
        long[] timestamps = new long[1];
        int packets = 0;
        int batches = 0;
        while (true) {
            ConnectionController connectionController = this.this$0;
            if (!connectionController.isConnected() || connectionController.stopping.get()) {
                break;
            }
            try {
                // Passes -1 and this loop's generation along with the action; the result is used
                // only after the generation check below.
                int intValue = ((Number) connectionController.handleGuard.withHandle(Integer.valueOf(-1), Long.valueOf(generation), new ReceiveBatchAction(connectionController, buffer, lengths, timestamps))).intValue();
                // Stop when a newer session generation has taken over the handle
                if (connectionController.handleGuard.getGeneration() == generation) {
                    keepAliveManager.recordNativeActivity(timestamps[0]);
                    if (intValue > 0) {
                        TunTerminal tunTerminal = this.terminal;
                        long bytes = 0L;
                        int offset = 0;
                        // Lengths are packed back to back in the buffer; a zero length ends the batch
                        for (int index = 0; index < 32; index++) {
                            int length = lengths[index];
                            if (length == 0) {
                                break;
                            }
                            // Only writes that return more than zero are counted, but offset
                            // always advances: lengths 100, 60, 0 cover bytes 0-99 and 100-159,
                            // giving 2 packets and 160 bytes if both writes succeed, or 1 packet
                            // and 100 bytes if only the first does.
                            if (tunTerminal.write(buffer, offset, length) > 0) {
                                packets++;
                                bytes += (long) length;
                            }
                            offset += length;
                        }
                        TrafficCount.Written written = new TrafficCount.Written(packets, bytes);
                        // A batch where every write failed updates no counters and sends no
                        // notification, yet still counts toward batches.
                        if (written.getPackets() > 0) {
                            connectionController.bytesReceived.addAndGet(written.getBytes());
                            connectionController.packetsReceived.addAndGet(written.getPackets());
                            connectionController.notifyTrafficUpdated();
                        }
                        batches++;
                        // Every 50th positive batch (50, 100, ...) calls the controller to protect
                        // its additional sockets again.
                        if (batches % 50 == 0) {
                            ConnectionController._access$protectAdditionalSockets(connectionController);
                        }
                        packets = 0;
                        continue;
                    }
                    // Zero means nothing arrived and the loop polls again; only negative results
                    // reach this recovery path.
                    if (intValue != 0) {
                        Object terminalReason = connectionController.handleGuard.withHandle(Integer.valueOf(0), Long.valueOf(generation), new NativeCallTask(connectionController, 7));
                        long silentMs = keepAliveManager.getStats().timeSinceLastReceive();
                        Log.e("ConnectionController", "Session lost: local receive error " + intValue + " (peer closed or socket error; errno is in the native log), terminal=" + terminalReason + ", silent " + silentMs + " ms");
                        // Checked again because the controller may have stopped while the reason
                        // was fetched and logged; if so, no reconnect is prepared.
                        if (!connectionController.isConnected() || connectionController.stopping.get()) {
                            break;
                        }
                        // Action 8 prepares a reconnect; any result other than -1 hands a
                        // ResumeDelayJob for this generation to b2.v_2.i and ends the loop, while
                        // -1 keeps polling the same handle.
                        if (((Number) connectionController.handleGuard.withHandle(Integer.valueOf(0), Long.valueOf(generation), new NativeCallTask(connectionController, 8))).intValue() != -1) {
                            b2.v_2.i(ConnectionController.access$getScope$p(connectionController), null, new ResumeDelayJob(connectionController, generation, null), 3);
                            break;
                        }
                    }
                    packets = 0;
                    continue;
                }
            } catch (CancellationException e) {
            } catch (Exception e2) {
                Log.e("ConnectionController", "Receive loop error", e2);
                // Schedules a BackoffDelayJob only while still connected and not stopping; a
                // CancellationException skips this path entirely, and the loop ends either way.
                if (connectionController.isConnected() && !connectionController.stopping.get()) {
                    b2.v_2.i(ConnectionController.access$getScope$p(connectionController), null, new BackoffDelayJob(connectionController, generation, null), 3);
                }
            }
            // Reached on a generation mismatch or after either catch, and each of these ends the
            // loop.
            break;
        }
        return Unit.INSTANCE;
    }
}
