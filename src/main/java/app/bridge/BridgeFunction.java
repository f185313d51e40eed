/*
 * A single function object whose behaviour is set by the kind fixed at construction. Kinds 0 to 2
 * log errors from billing callback outcomes, kind 3 draws a random integer, kind 4 narrows a
 * coroutine context element to a job, and kind 5 restores the last stored VPN connection request
 * and starts it. Any other kind formats a byte as two hex digits. Kinds that only log return the
 * unit value.
 */
package app.bridge;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.internal.play_billing.t0_2;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import net.raldatia.app.RaldaTiaApplication;

import org.json.JSONObject;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.controller.ConnectionController;

public final class BridgeFunction implements functions.SingleArgFunction {
    /**
     * Selects the branch taken by apply; values outside 0 to 5 fall to the hex-formatting default,
     * where an argument that is not a Byte fails on the cast.
     */
    public final int kind;

    public BridgeFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        vpn.ConnectionRequest request = null;
        Object restored = null;
        // Result of kind 5: stays true only when a stored request was decoded and handed to
        // connect.
        boolean started = true;
        tuples.UnitValue unit = tuples.UnitValue.INSTANCE;
        switch (this.kind) {
            case 0:
                Outcome outcome = (Outcome) obj;
                // Only a non-null error is logged; a successful outcome leaves no trace and the
                // method returns the unit value.
                if (outcome.error != null) {
                    Log.e("IN_APP_PURCHASE", "userSelectedalternativeBilling handler error: " + outcome.error);
                }
                break;
            case 1:
                Outcome disconnectOutcome = (Outcome) obj;
                if (disconnectOutcome.error != null) {
                    Log.e("IN_APP_PURCHASE", "onBillingServiceDisconnected handler error: " + disconnectOutcome.error);
                }
                break;
            case 2:
                Outcome updateOutcome = (Outcome) obj;
                if (updateOutcome.error != null) {
                    Log.e("IN_APP_PURCHASE", "onPurchaseUpdated handler error: " + updateOutcome.error);
                }
                break;
            case 3:
                // Throws if obj is null, although the returned number does not depend on the
                // argument.
                checks.NullChecks.checkParameterNotNull(obj, "it");
                random.RandomProvider defaultProvider = random.RandomSource.DEFAULT;
                // Picks a value in [65536, 2147483648)
                return random.RandomSource.DEFAULT.generator().nextInt(2147418112) + 65536;
            case 4:
                coroutines.ContextElement element = (coroutines.ContextElement) obj;
                // Returns null for any element that is not a job element, since restored is still
                // null at this point.
                return element instanceof jobs.JobElement ? (jobs.JobElement) element : restored;
            case 5:
                Context context = (Context) obj;
                int initMarker = RaldaTiaApplication.initMarker;
                checks.NullChecks.checkParameterNotNull(context, "ctx");
                vpn.VpnManager vpnManager = vpn.VpnManager.INSTANCE;
                // Stores the application context rather than the given one, so the manager does
                // not hold onto a shorter-lived context.
                vpn.VpnManager.appContext = context.getApplicationContext();
                // The static flag makes listener registration happen once, however many times kind
                // 5 runs; without it the manager would be added again on each call.
                if (!vpn.VpnManager.listenersRegistered) {
                    SoftEtherVpnService.Companion vpnServiceCompanion = SoftEtherVpnService.Companion_2;
                    vpnServiceCompanion.addStateListener(vpnManager);
                    vpnServiceCompanion.addTrafficListener(vpnManager);
                    vpn.VpnManager.listenersRegistered = true;
                }
                try {
                    // Preference file rt_last_request holds one Base64 string under key request; a
                    // missing value skips decryption and leaves started false.
                    String string = context.getSharedPreferences("rt_last_request", 0).getString("request", null);
                    if (string != null) {
                        // Stored value is the 12-byte GCM IV followed by the ciphertext
                        byte[] bArr = Base64.decode(string, 2);
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        // Mode 2 is decryption; the IV is the first 12 bytes of the decoded buffer
                        // and the tag is 128 bits, so an altered or truncated value makes doFinal
                        // throw.
                        cipher.init(2, storage.RequestStore.loadKey(), new GCMParameterSpec(128, bArr, 0, 12));
                        // Decrypts only the bytes after the IV; for a 40-byte buffer that is bytes
                        // 12 to 39, 28 bytes of ciphertext and tag, yielding 12 bytes of JSON.
                        byte[] decrypted = cipher.doFinal(bArr, 12, bArr.length - 12);
                        checks.NullChecks.checkValueNotNull(decrypted, "doFinal(...)");
                        Charset charset = text.TextEncodings.DEFAULT_CHARSET;
                        String json = new String(decrypted, charset);
                        request = t0_2.y(storage.RequestStore.parseRequest(new JSONObject(json)));
                        restored = request;
                    }
                } catch (Exception e) {
                    Log.w("RaldaTiaVpn", "could not read the last request", e);
                }
                if (restored == null) {
                    started = false;
                } else {
                    Log.d("RaldaTiaVpn", "always-on start");
                    // request and restored are assigned together, so request is non-null here.
                    vpnManager.connect(request);
                }
                return started;
            default:
                // %02X prints the byte as two uppercase hex digits, for example 10 becomes 0A and
                // -1 becomes FF.
                Byte value = (Byte) obj;
                value.byteValue();
                ConnectionController.Companion controllerCompanion = ConnectionController.Companion;
                return String.format("%02X", Arrays.copyOf(new Object[]{value}, 1));
        }
        // Kinds 0 to 2 reach this after break; every other kind returns inside the switch.
        return unit;
    }
}
