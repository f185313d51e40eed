/*
 * Wires the main activity to the VPN service, all inside the constructor. It gives VpnStateManager
 * the application context and registers that singleton for state and traffic updates unless its
 * flag shows it is already registered. It then makes notifications target MainActivity, attaches
 * VpnMethodHandler instances tagged 0 and 1 under two channel names, and registers a separate
 * stream handler on the messenger.
 */
package app.vpn;

import k.k0_2;

import kotlin.jvm.internal.Intrinsics;

import m0.n;

import net.raldatia.app.MainActivity;

import vn.lanriza.softether.SoftEtherVpnService;

public final class VpnChannelBridge {

    public final MainActivity activity;
    public EngineRequest config;

    public VpnChannelBridge(final MainActivity activity, final k0_2 messenger) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        final VpnStateManager instance = VpnStateManager.INSTANCE;
        // This is set on every construction, before listener registration, so the newest
        // activity's application context is the one used.
        VpnStateManager.appContext = activity.getApplicationContext();
        // listenersRegistered stops a second bridge from adding the singleton as a listener again.
        if (!VpnStateManager.listenersRegistered) {
            final SoftEtherVpnService.Companion companion = SoftEtherVpnService.Companion;
            companion.addStateListener(instance);
            companion.addTrafficListener(instance);
            VpnStateManager.listenersRegistered = true;
        }
        SoftEtherVpnService.Companion.setNotificationTargetActivity(MainActivity.class);
        (new n(messenger, "net.raldatia/vpn"))
                .h(new VpnMethodHandler(this, 0));
        // Kênh stream: handler được đăng ký thẳng trên messenger theo tên kênh.
        final n eventChannel = new n(messenger);
        final x0.g_2 streamHandler = new x0.g_2(22);
        final n streamRequestHandler = new n(eventChannel, streamHandler);
        ((k0_2) eventChannel.j).d((String) eventChannel.h, streamRequestHandler);
        (new n(messenger, "net.raldatia/system"))
                .h(new VpnMethodHandler(this, 1));
    }
}
