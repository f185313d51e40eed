/*
 * Sets up the process at start. It installs a file log in a logs folder under the no-backup files
 * directory, then registers StarterCallback instances of kinds 2, 3 and 4. These serve as the VPN
 * service's always-on starter, held-reconnect starter and notification-stop hook.
 */
package net.raldatia.app;

import starters.StarterCallback;

import android.app.Application;

import java.io.File;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.log.RtFileLog;

public class RaldaTiaApplication extends Application {
    public static final int DEFAULT_STATE;

    static {
        DEFAULT_STATE = 0;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        File logsDir = new File(getNoBackupFilesDir(), "logs");
        // The log is installed before the service hooks are set.
        RtFileLog.Companion.install(logsDir);
        SoftEtherVpnService.Companion.setAlwaysOnStarter(new StarterCallback(2));
        SoftEtherVpnService.Companion.setHeldReconnectStarter(new StarterCallback(3));
        SoftEtherVpnService.Companion.setOnNotificationStop(new StarterCallback(4));
    }
}
