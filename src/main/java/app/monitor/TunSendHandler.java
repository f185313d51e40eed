/*
 * Sends one outgoing packet, given as buffer, offset and length, from the TUN terminal to the
 * native client for one session id. IPv6 packets never reach the client: any reply built for them
 * is written back to the terminal instead. A successful send updates the sent byte and packet
 * counters and calls notifyTrafficUpdated; a negative send or a thrown error hands a delay job for
 * the session id to b2.v_2.i on the controller's scope.
 */
package app.monitor;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.terminal.TunTerminal;
import vn.lanriza.softether.util.IPv6Reject;
import vn.lanriza.softether.util.TrafficCount;

public final class TunSendHandler implements Function3 {
    public final long sessionId;
    public final ConnectionController controller;
    public final TunTerminal terminal;

    public TunSendHandler(ConnectionController connectionController, TunTerminal tunTerminal, long sessionId) {
        this.controller = connectionController;
        this.terminal = tunTerminal;
        this.sessionId = sessionId;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        ConnectionController connectionController = this.controller;
        TunTerminal tunTerminal = this.terminal;
        long sessionId = this.sessionId;
        byte[] buffer = (byte[]) obj;
        int intValue = (Integer) obj2;
        int intValue2 = (Integer) obj3;
        try {
            IPv6Reject iPv6Reject = IPv6Reject.INSTANCE;
            // The IPv6 check and the reply both read the same slice; a null reply means nothing is
            // written back.
            if (iPv6Reject.isIPv6(buffer, intValue, intValue2)) {
                byte[] reply = iPv6Reject.reply(buffer, intValue, intValue2);
                if (reply != null) {
                    tunTerminal.write(reply);
                }
            } else {
                int send = connectionController.client.send(buffer, intValue, intValue2);
                if (send > 0) {
                    // The byte count comes from TrafficCount.sent using the packet length and
                    // send's return value, not from send alone.
                    connectionController.bytesSent.addAndGet(TrafficCount.INSTANCE.sent(intValue2, send));
                    connectionController.packetsSent.incrementAndGet();
                    connectionController.notifyTrafficUpdated();
                } else if (send < 0 && connectionController.isConnected() && !connectionController.stopping.get()) {
                    Log.w("ConnectionController", "Session lost: local send error " + send + " (errno is in the native log)");
                    b2.v_2.i(connectionController.scope, null, new ReconnectDelayJob(connectionController, sessionId, null), 3);
                }
            }
        } catch (Exception e) {
            // This also catches failures while writing the IPv6 reply; while stopping, the error
            // is neither logged nor acted on, and RetryDelayJob is scheduled only if still
            // connected.
            if (!connectionController.stopping.get()) {
                Log.e("ConnectionController", "Send error", e);
                if (connectionController.isConnected()) {
                    b2.v_2.i(connectionController.scope, null, new RetryDelayJob(connectionController, sessionId, null), 3);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
