/*
 * Bundles many small calls on the controller's native client into one function object, with kind
 * choosing the branch taken in invoke. Most kinds treat the argument as a session handle boxed as a
 * Long, as supplied by attemptGuard.withHandle in ReceiveLoop. Kinds 8 and 15 take a FirstPassEnd,
 * and kind 13 takes an Integer index. Some branches catch any Throwable and return a fallback (a
 * log result, null or 0). Others let native exceptions reach the caller.
 */
package app.connection.jobs;

import android.os.SystemClock;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import vn.lanriza.softether.client.NativeStats;
import vn.lanriza.softether.client.SoftEtherClient;
import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.controller.ConnectionController.FirstPassEnd;
import vn.lanriza.softether.log.RtLog;
import vn.lanriza.softether.model.CdnLaneStatus;
import vn.lanriza.softether.model.ConnectionState;
import vn.lanriza.softether.plan.AccelStartWatch;
import vn.lanriza.softether.plan.PlanWalkKt;
import vn.lanriza.softether.util.ReconnectRules;
import vn.lanriza.softether.util.SizeNegotiation;

public final class NativeCallFunction implements Function1 {
    /**
     * Any kind without its own case, such as 27 or a negative number, falls to the default
     * keepalive call.
     */
    public final int kind;
    public final ConnectionController controller;

    public NativeCallFunction(ConnectionController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            // On failure this returns whatever RtLog.INSTANCE.w returns instead of Unit.INSTANCE, so
            // the caller never sees the exception. Kind 24 does the same with a different message.
            case 0: {
                long sessionId = (Long) p1;
                Object result;
                try {
                    this.controller.client.nativeForceCloseSocket(sessionId);
                    result = Unit.INSTANCE;
                } catch (Throwable e) {
                    result = RtLog.INSTANCE.w("ConnectionController", "abort in flight failed", e);
                }
                return result;
            }
            // These eight kinds share one nativeDestroy call and return Unit.INSTANCE.
            case 1:
            case 2:
            case 3:
            case 10:
            case 11:
            case 16:
            case 17:
            case 18: {
                long sessionId = (Long) p1;
                this.controller.client.nativeDestroy(sessionId);
                return Unit.INSTANCE;
            }
            case 4: {
                long sessionId = (Long) p1;
                long[] effective = this.controller.client.nativeGetEffective(sessionId);
                NativeStats stats = this.controller.nativeStats;
                // rudpOn has three values. It is null when nativeStats is missing, and true only
                // when RUDP is enabled, active and its data is not suspended.
                Boolean rudpOn;
                if (stats != null) {
                    rudpOn = stats.getRudpEnabled() && stats.getRudpActive() && !stats.getRudpDataSuspended();
                } else {
                    rudpOn = null;
                }
                AccelStartWatch watch = this.controller.accelStartWatch;
                // Acceleration counts as on only when effective has at least five entries and
                // entry 4 equals 1. A null or four-entry array gives false.
                boolean accelOn = effective != null && 4 < effective.length && effective[4] == 1L;
                // watch.observe is given the current elapsedRealtime. Its result is passed, with
                // effective and rudpOn, to nativeEffectiveOf.
                return PlanWalkKt.nativeEffectiveOf(effective, rudpOn, watch.observe(accelOn, rudpOn, SystemClock.elapsedRealtime()));
            }
            case 5: {
                long sessionId = (Long) p1;
                Object status = null;
                try {
                    SoftEtherClient client = this.controller.client;
                    String host = client.nativeGetCdnHost(sessionId);
                    // An empty host yields null. So does any Throwable from the three native
                    // calls.
                    if (host.length() != 0) {
                        status = new CdnLaneStatus(host, client.nativeGetCdnEdge(sessionId), client.nativeGetCdnPort(sessionId));
                    }
                } catch (Throwable th) {
                    // no CDN lane status available
                }
                return status;
            }
            // ReceiveLoop uses kind 25 to read the terminal reason when a receive fails.
            case 6:
            case 14:
            case 25: {
                long sessionId = (Long) p1;
                return this.controller.client.nativeGetTerminalReason(sessionId);
            }
            // Unlike kinds 0 and 24, a failure here is not caught and reaches the caller.
            case 7: {
                long sessionId = (Long) p1;
                this.controller.client.nativeForceCloseSocket(sessionId);
                return Unit.INSTANCE;
            }
            case 8: {
                FirstPassEnd it = (FirstPassEnd) p1;
                // True only for Done while the controller state is CONNECTED. Done in any other
                // state, or a Failed end, gives false.
                return Boolean.valueOf(it.equals(FirstPassEnd.Done.INSTANCE) && this.controller.state == ConnectionState.CONNECTED);
            }
            case 9: {
                long sessionId = (Long) p1;
                return this.controller.client.nativeSizeRenegotiate(sessionId);
            }
            case 12: {
                long sessionId = (Long) p1;
                Object fragState = null;
                try {
                    // A Throwable from the native read or from FragState.of leaves the result
                    // null.
                    fragState = SizeNegotiation.FragState.Companion.of(this.controller.client.nativeGetSizeState(sessionId));
                } catch (Throwable th) {
                    // size state unavailable
                }
                return fragState;
            }
            case 13: {
                int index = (Integer) p1;
                return this.controller.entries.get(index);
            }
            case 15: {
                FirstPassEnd e = (FirstPassEnd) p1;
                // True only for a Failed end while the controller is not stopped and
                // firstPassRetries allows another pass for its account end.
                return Boolean.valueOf(e instanceof FirstPassEnd.Failed && !this.controller.stopped.get()
                        && ReconnectRules.INSTANCE.firstPassRetries(true, ((FirstPassEnd.Failed) e).getAccountEnd()));
            }
            case 19: {
                long sessionId = (Long) p1;
                ConnectionController controller = this.controller;
                int fd = controller.client.nativeGetNatTUdpSocketFd(sessionId);
                // A negative fd is ignored, and an fd already in protectedFds is skipped. An fd is
                // remembered only after protect succeeds, so a failed fd is tried again on the
                // next call.
                if (fd >= 0) {
                    Set protectedFds = controller.protectedFds;
                    if (!protectedFds.contains(Integer.valueOf(fd))) {
                        if (controller.vpnService.protect(fd)) {
                            protectedFds.add(Integer.valueOf(fd));
                            RtLog.INSTANCE.d("ConnectionController", "NAT-T UDP socket fd=" + fd + " protected from TUN routing");
                        } else {
                            RtLog.INSTANCE.e("ConnectionController", "Failed to protect NAT-T UDP socket fd=" + fd);
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 20: {
                long sessionId = (Long) p1;
                SizeNegotiation negotiation = SizeNegotiation.INSTANCE;
                String sizes = null;
                try {
                    sizes = this.controller.client.nativeGetSizes(sessionId);
                } catch (Throwable th) {
                    // reported as unknown sizes
                }
                // statusMap receives null when the native read threw.
                return negotiation.statusMap(sizes);
            }
            case 21:
                return this.controller.client.nativeSniOmitted(((Long) p1).longValue()) ? "omitted" : null;
            case 22:
                return this.controller.client.nativeDhcpRenew(((Long) p1).longValue(), 5000);
            case 23: {
                long sessionId = (Long) p1;
                int state = 0;
                try {
                    state = this.controller.client.nativeGetState(sessionId);
                } catch (Throwable th) {
                    // state stays 0
                }
                // A failed read returns 0, which cannot be told apart from a native state of 0.
                return Integer.valueOf(state);
            }
            case 24: {
                long sessionId = (Long) p1;
                Object result;
                try {
                    this.controller.client.nativeForceCloseSocket(sessionId);
                    result = Unit.INSTANCE;
                } catch (Throwable e) {
                    result = RtLog.INSTANCE.w("ConnectionController", "abort failed", e);
                }
                return result;
            }
            case 26:
                // The reconnect is forced whenever keepXid is false.
                return this.controller.client.nativePrepareReconnect(((Long) p1).longValue(), !this.controller.keepXid);
            default:
                return this.controller.client.nativeSendKeepaliveAll(((Long) p1).longValue());
        }
    }
}
