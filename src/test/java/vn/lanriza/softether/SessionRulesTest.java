/*
 * Plain unit checks, with no service or Robolectric runner, of the helpers the connection code
 * rests on. They cover EngineHelpers.errorReason and SoftEtherError turning engine codes and
 * messages into reason strings, KeepAliveManager timing under an injected clock, DhcpRenewPlan's
 * renew, rebind and expiry schedule, and the replies IPv6Reject builds locally.
 */
package vn.lanriza.softether;

import static org.junit.Assert.*;

import app.diagnostics.EngineHelpers;

import org.junit.Test;

import vn.lanriza.softether.client.protocol.KeepAliveManager;
import vn.lanriza.softether.model.SoftEtherError;
import vn.lanriza.softether.util.DhcpRenewPlan;
import vn.lanriza.softether.util.IPv6Reject;

/** The rules the connection jobs rest on: error classification, liveness, lease renewal, IPv6 refusal. */
public class SessionRulesTest {
    @Test
    public void errorClassification() {
        assertEquals("remote_disconnect", EngineHelpers.errorReason(150, null, false));
        assertEquals("auth_failed", EngineHelpers.errorReason(9, null, false));
        assertEquals("access_denied", EngineHelpers.errorReason(12, null, false));
        assertEquals("sessions_limit", EngineHelpers.errorReason(20, null, false));
        assertEquals("server_busy", EngineHelpers.errorReason(16, null, false));
        assertEquals("server_unreachable", EngineHelpers.errorReason(1, null, false));
        assertEquals("proxy_failed", EngineHelpers.errorReason(7, null, true));
        assertEquals("internal", EngineHelpers.errorReason(10, "wrong password", false));
        // The engine's own messages map back to their reason when the code says nothing.
        for (int code : new int[] {9, 1, 7}) {
            // describe builds the engine's own message for the code. errorReason given only that
            // message must return the same reason it gives for the code.
            String message = SoftEtherError.INSTANCE.describe(code, 0, true, "");
            assertEquals(EngineHelpers.errorReason(code, null, false), EngineHelpers.errorReason(null, message, false));
        }
        assertEquals(Integer.valueOf(12), SoftEtherError.INSTANCE.contractCode(1, 12));
        assertNull(SoftEtherError.INSTANCE.contractCode(0, 0));
        assertTrue(SoftEtherError.INSTANCE.isTerminalRejection(9));
        assertFalse(SoftEtherError.INSTANCE.isTerminalRejection(1));
        assertTrue(SoftEtherError.INSTANCE.isServerBusy(15));
    }

    @Test
    public void livenessEndsSilentSession() {
        long[] now = {1_000_000};
        // The clock lambda reads a one-element array, so the test moves time by writing now[0].
        // 30_000 is the silence limit.
        KeepAliveManager k = new KeepAliveManager(10_000, 30_000, () -> now[0]);
        now[0] += 29_999;
        assertFalse(k.isConnectionDead());
        assertTrue(k.shouldSendKeepAlive());
        k.recordSent();
        assertFalse(k.shouldSendKeepAlive());
        k.recordNativeActivity(now[0]);
        // A stamp of 0 is older than the one just recorded and must not move the limit back: the
        // connection turns dead exactly 30_000 ms after the real stamp.
        k.recordNativeActivity(0);
        now[0] += 29_999;
        assertFalse(k.isConnectionDead());
        now[0] += 1;
        assertTrue(k.isConnectionDead());
        // Once stopped, the manager no longer reports the connection dead.
        k.stop();
        assertFalse(k.isConnectionDead());
    }

    @Test
    public void leaseRenewal() {
        // With 1000 and 0, renewal falls due at 500_000, which is half of 1000 × 1000.
        DhcpRenewPlan plan = new DhcpRenewPlan(1000, 0);
        assertSame(DhcpRenewPlan.Action.Wait.INSTANCE, plan.poll(499_999));
        assertEquals(DhcpRenewPlan.Phase.RENEW, ((DhcpRenewPlan.Action.Send) plan.poll(500_000)).getPhase());
        plan.unanswered();
        // Unanswered: again after half the time left to rebind.
        assertSame(DhcpRenewPlan.Action.Wait.INSTANCE, plan.poll(687_499));
        assertTrue(plan.poll(687_500) instanceof DhcpRenewPlan.Action.Send);
        assertEquals(DhcpRenewPlan.Phase.REBIND, ((DhcpRenewPlan.Action.Send) plan.poll(875_000)).getPhase());
        assertEquals(1, plan.getFailedAttempts());
        assertSame(DhcpRenewPlan.Action.Expired.INSTANCE, plan.poll(1_000_000));
        // acked(1000, 1_000_000) starts a new lease at 1_000_000, so 1_400_000 is still before its
        // renewal point at 1_500_000.
        plan.acked(1000, 1_000_000);
        assertEquals(0, plan.getFailedAttempts());
        assertSame(DhcpRenewPlan.Action.Wait.INSTANCE, plan.poll(1_400_000));
    }

    @Test
    public void ipv6IsRefusedLocally() {
        IPv6Reject r = IPv6Reject.INSTANCE;
        byte[] udp = new byte[48];
        udp[0] = 0x60; udp[5] = 8; udp[6] = 17; udp[7] = 64; udp[8] = (byte) 0xfd; udp[23] = 1; udp[24] = 0x20; udp[25] = 1; udp[39] = 1;
        byte[] icmp = r.reply(udp, 0, udp.length);
        assertEquals(58, icmp[6]);
        assertEquals(1, icmp[40]);
        assertEquals(1, icmp[41]);
        // Offsets 8 and 24 hold the IPv6 source and destination addresses. The reply swaps them so
        // that it goes back to the sender.
        assertEquals(0x20, icmp[8]);
        assertEquals((byte) 0xfd, icmp[24]);
        byte[] syn = new byte[60];
        // The same 40-byte header is followed by a 20-byte TCP segment. The reply must also be TCP
        // and must have the 0x04 flag bit set.
        System.arraycopy(udp, 0, syn, 0, 40);
        syn[5] = 20; syn[6] = 6; syn[52] = 0x50; syn[53] = 0x02;
        byte[] rst = r.reply(syn, 0, syn.length);
        assertEquals(6, rst[6]);
        assertTrue((rst[53] & 0x04) != 0);
        // With the first destination byte set to 0xff, no reply is built and null is returned.
        udp[24] = (byte) 0xff;
        assertNull(r.reply(udp, 0, udp.length));
        assertFalse(r.isIPv6(new byte[] {0x45}, 0, 1));
    }
}
