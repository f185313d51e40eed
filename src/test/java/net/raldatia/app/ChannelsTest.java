/*
 * Checks end to end that MainActivity registers the VPN channel and that it answers isAvailable
 * with true.
 */
package net.raldatia.app;

import static org.junit.Assert.assertEquals;

import io.flutter.host.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    @Test
    public void vpnChannelAnswersIsAvailable() {
        AppHarness h = new AppHarness();
        assertEquals(Boolean.TRUE, h.call("net.raldatia/vpn", "isAvailable", null).value);
    }
}
