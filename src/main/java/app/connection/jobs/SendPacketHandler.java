/*
 * Handles one outgoing packet given as a buffer, offset and length. IPv6 packets are not sent;
 * IPv6Reject may produce a reply, which is written back to the TUN terminal. Other packets go to
 * client.send. A positive result adds to the controller's sent counters and calls notifyTraffic.
 */
package app.connection.jobs;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;


import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.log.RtLog;
import vn.lanriza.softether.terminal.TunTerminal;
import vn.lanriza.softether.util.IPv6Reject;
import vn.lanriza.softether.util.TrafficCount;

public final class SendPacketHandler implements Function3 {
    public final ConnectionController controller;
    public final long generation;
    public final TunTerminal terminal;

    public SendPacketHandler(ConnectionController controller, long generation, TunTerminal terminal) {
        this.controller = controller;
        this.generation = generation;
        this.terminal = terminal;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        ConnectionController controller = this.controller;
        long generation = this.generation;
        TunTerminal terminal = this.terminal;
        byte[] buffer = (byte[]) p1;
        int offset = (Integer) p2;
        int length = (Integer) p3;
        try {
            IPv6Reject reject = IPv6Reject.INSTANCE;
            if (reject.isIPv6(buffer, offset, length)) {
                // IPv6 is not tunnelled; answer locally when a reply is produced
                byte[] reply = reject.reply(buffer, offset, length);
                if (reply != null) {
                    terminal.write(reply);
                }
            } else {
                int sent = controller.client.send(buffer, offset, length);
                // A result of 0 is neither counted nor reported. A negative result is reported
                // only while connected and not stopped, and only when sendErrorReporter.report
                // agrees for this generation and time; the reporter is asked last.
                if (sent > 0) {
                    // The byte count added comes from TrafficCount.sent(length, sent), not
                    // directly from sent.
                    controller.bytesSent.addAndGet(TrafficCount.INSTANCE.sent(length, sent));
                    controller.packetsSent.incrementAndGet();
                    controller.notifyTraffic();
                } else if (sent < 0 && controller.isConnected() && !controller.stopped.get()
                        && controller.sendErrorReporter.report(generation, SystemClock.elapsedRealtime())) {
                    RtLog.INSTANCE.w("ConnectionController",
                            "Session lost: local send error " + sent + " (errno is in the native log)");
                    BuildersKt.launch(controller.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> SendErrorReportKt.sendErrorReport(controller, generation, c));
                }
            }
        } catch (Exception e) {
            // Only Exception is caught. After a stop, exceptions are dropped without logging, and
            // the report also needs the controller to be connected.
            if (!controller.stopped.get()) {
                RtLog.INSTANCE.e("ConnectionController", "Send error", e);
                if (controller.isConnected()) {
                    BuildersKt.launch(controller.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> SendExceptionReportKt.sendExceptionReport(controller, generation, c));
                }
            }
        }
        return Unit.INSTANCE;
    }
}
