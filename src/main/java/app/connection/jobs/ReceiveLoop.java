/*
 * Receives tunnel traffic for one connection generation. Each pass asks the native client for a
 * batch of frames through attemptGuard.withHandle and ReceiveBatchFunction, writes the frames to
 * the TUN terminal, and adds them to the controller's received counters. Results count only while
 * attemptGuard still reports the generation this loop was built with. The loop ends once that
 * generation changes or the controller is disconnected or stopped. A negative batch result logs a
 * session loss and asks the native side to prepare a reconnect. An exception other than
 * cancellation is logged and reported through ReceiveExceptionReport.
 */
package app.connection.jobs;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;


import java.util.concurrent.CancellationException;

import vn.lanriza.softether.client.protocol.KeepAliveManager;
import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.log.RtLog;
import vn.lanriza.softether.terminal.TunTerminal;
import vn.lanriza.softether.util.NativeAttemptGuard;
import vn.lanriza.softether.util.TrafficCount;

public final class ReceiveLoop extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ConnectionController controller;
    public final long generation;
    public final KeepAliveManager keepAlive;
    public final TunTerminal terminal;

    public ReceiveLoop(ConnectionController controller, long generation, KeepAliveManager keepAlive, TunTerminal terminal, Continuation completion) {
        super(2, completion);
        this.controller = controller;
        this.generation = generation;
        this.keepAlive = keepAlive;
        this.terminal = terminal;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ReceiveLoop(this.controller, this.generation, this.keepAlive, this.terminal, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // invoke builds a copy through create with the given completion, runs invokeSuspend on it,
        // ignores what invokeSuspend returns and returns Unit.INSTANCE itself.
        ((ReceiveLoop) create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        KeepAliveManager keepAlive = this.keepAlive;
        long generation = this.generation;
        ResultKt.throwOnFailure(result);
        // These arrays are allocated once per run and reused by every batch. A batch's frames sit
        // back to back in buffer, and their sizes are in lengths.
        byte[] buffer = new byte[65535];
        int[] lengths = new int[32];
        long[] activity = new long[1];
        int packets = 0;
        // received counts the batches that delivered frames and drives the periodic socket
        // protection below. packets counts the frames written in the current batch and is reset
        // after each pass.
        int received = 0;
        while (true) {
            ConnectionController controller = this.controller;
            if (!controller.isConnected() || controller.stopped.get()) {
                break;
            }
            try {
                int n = ((Number) controller.attemptGuard.withHandle(Integer.valueOf(-1), Long.valueOf(generation), new ReceiveBatchFunction(controller, buffer, lengths, activity))).intValue();
                // A batch from a superseded generation is dropped and the loop exits, so a stale
                // loop does not add to a newer session's counters.
                if (controller.attemptGuard.getGeneration() == generation) {
                    // Activity is recorded on every pass in the current generation, including
                    // empty and failed batches.
                    keepAlive.recordNativeActivity(activity[0]);
                    if (n > 0) {
                        TunTerminal terminal = this.terminal;
                        long totalBytes = 0L;
                        int offset = 0;
                        // the batch holds up to 32 frames back to back; a zero length ends it
                        for (int index = 0; index < 32; index++) {
                            // Example: lengths 1500, 60, 0 write buffer[0..1500) and
                            // buffer[1500..1560), then stop at the third entry.
                            int length = lengths[index];
                            if (length == 0) {
                                break;
                            }
                            if (terminal.write(buffer, offset, length) > 0) {
                                packets++;
                                totalBytes += (long) length;
                            }
                            // offset advances even when the write returned zero or less, so a
                            // dropped frame does not shift the frames after it. Only successful
                            // writes add to packets and totalBytes.
                            offset += length;
                        }
                        TrafficCount.Written written = new TrafficCount.Written(packets, totalBytes);
                        // The counters and notifyTraffic are touched only when at least one frame
                        // in the batch was written.
                        if (written.getPackets() > 0) {
                            controller.bytesReceived.addAndGet(written.getBytes());
                            controller.packetsReceived.addAndGet(written.getPackets());
                            controller.notifyTraffic();
                        }
                        received++;
                        // Every 50th delivering batch (the 50th, 100th, 150th and so on) calls
                        // protectLateSockets for this generation.
                        if (received % 50 == 0) {
                            controller.protectLateSockets(generation);
                        }
                        packets = 0;
                        continue;
                    }
                    // A negative count is a receive failure. Zero simply loops for another batch.
                    if (n != 0) {
                        RtLog log = RtLog.INSTANCE;
                        Object terminalReason = controller.attemptGuard.withHandle(Integer.valueOf(0), Long.valueOf(generation), new NativeCallFunction(controller, 25));
                        long timeSinceLastReceive = keepAlive.getStats().timeSinceLastReceive();
                        log.e("ConnectionController",
                                "Session lost: local receive error " + n
                                + " (peer closed or socket error; errno is in the native log), terminal=" + terminalReason
                                + ", silent " + timeSinceLastReceive + " ms");
                        // The controller is checked again after logging, so a stop or disconnect
                        // that came with the failure ends the loop without preparing a reconnect.
                        if (!controller.isConnected() || controller.stopped.get()) {
                            break;
                        }
                        NativeAttemptGuard guard = controller.attemptGuard;
                        packets = 0;
                        // Kind 26 calls nativePrepareReconnect. Any result other than -1 hands
                        // ReceiveErrorReport to launch and ends the loop; -1 falls through to
                        // another receive.
                        if (((Number) guard.withHandle(Integer.valueOf(0), Long.valueOf(generation), new NativeCallFunction(controller, 26))).intValue() != -1) {
                            BuildersKt.launch(controller.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> ReceiveErrorReportKt.receiveErrorReport(controller, generation, c));
                            break;
                        }
                    } else {
                        packets = 0;
                    }
                    continue;
                }
            } catch (CancellationException e) {
            } catch (Exception e) {
                RtLog.INSTANCE.e("ConnectionController", "Receive loop error", e);
                if (controller.isConnected() && !controller.stopped.get()) {
                    BuildersKt.launch(controller.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> ReceiveExceptionReportKt.receiveExceptionReport(controller, generation, c));
                }
            }
            // Every path that reaches here ends the loop: a superseded generation, a cancellation,
            // or an exception that was logged and, while still connected and not stopped,
            // reported.
            break;
        }
        return Unit.INSTANCE;
    }
}
