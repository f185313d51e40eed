/*
 * Checks what app start sets up: the application installs the engine file log under no_backup/logs
 * and registers the service's starter callbacks, and MainActivity asks for the notification
 * permission and registers its channels and status stream handler. Both tests go through
 * AppHarness, which builds MainActivity and listens on the status channel before any assertion
 * runs.
 */
package net.raldatia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.diagnostics.TunnelController;
import io.flutter.host.AppHarness;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import starters.StarterCallback;
import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.log.RtFileLog;
import vn.lanriza.softether.log.RtLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";

    @Test
    public void applicationInstallsEngineLogAndRegistersStarters() {
        new AppHarness();
        RtFileLog log = RtFileLog.Companion.getShared();
        assertEquals("logs", log.directory.getName());
        assertEquals("no_backup", log.directory.getParentFile().getName());
        RtLog.INSTANCE.mark("AppStartTest", "engine log line at start");
        // Reads the current log file back as UTF-8 through onWriter; the mark call must have
        // written an INFO line with its tag and text.
        Object text = log.onWriter(5000L, () -> new String(Files.readAllBytes(log.getCurrent().toPath()), StandardCharsets.UTF_8));
        assertTrue(String.valueOf(text), String.valueOf(text).contains("INFO  AppStartTest: engine log line at start\n"));
        SoftEtherVpnService.Companion svc = SoftEtherVpnService.Companion;
        // Each registered starter is a StarterCallback, and the three carry distinct kinds, so
        // registering one in the wrong slot fails here.
        assertEquals(2, ((StarterCallback) svc.getAlwaysOnStarter()).getKind());
        assertEquals(3, ((StarterCallback) svc.getHeldReconnectStarter()).getKind());
        assertEquals(4, ((StarterCallback) svc.getOnNotificationStop()).getKind());
    }

    @Test
    public void mainActivityAsksForNotificationsAndRegistersChannels() {
        AppHarness h = new AppHarness();
        ShadowActivity.PermissionsRequest asked = shadowOf(h.activity).getLastRequestedPermission();
        // The request must use the activity's fixed request code and ask only for
        // POST_NOTIFICATIONS.
        assertEquals(4702, asked.requestCode);
        assertArrayEquals(new String[] {NOTIFY}, asked.requestedPermissions);
        assertNotNull(h.activity.vpnPlugin);
        assertEquals(MainActivity.class, SoftEtherVpnService.Companion.getNotificationTargetActivity());
        assertEquals(Boolean.TRUE, h.call("net.raldatia/vpn", "isAvailable", null).value);
        // The system channel handles isTelevision, so the reply is not notImplemented.
        assertFalse(h.call("net.raldatia/system", "isTelevision", null).notImplemented);
        // the harness listens on the status channel: the app's stream handler set the listener
        assertNotNull(TunnelController.INSTANCE.getListener());

        // with the permission already granted nothing is asked
        shadowOf(h.app).grantPermissions(NOTIFY);
        // A second activity built after the permission is granted must not request it again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
