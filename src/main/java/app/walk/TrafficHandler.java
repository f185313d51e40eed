/*
 * Does one of three things chosen by kind. Kinds 0 and 1 forward traffic snapshots to the service
 * while the captured generation is current and the service is not stopping. Any other kind writes
 * an int into a SharedPreferences editor. What target and $generation mean depends on kind: for
 * traffic they are the service and the generation, and for the preference write they are a key
 * suffix and the stored value.
 */
package app.walk;

import android.content.SharedPreferences;

import vn.lanriza.softether.SoftEtherTrafficSnapshot;
import vn.lanriza.softether.SoftEtherVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TrafficHandler implements Function1<Object, Unit> {
    public final int kind;
    public final Object target;
    public final int $generation;

    public TrafficHandler(Object target, int generation, int kind) {
        // The constructor takes (target, value, kind), which is not the field order, and callers
        // must pass kind last.
        this.kind = kind;
        this.target = target;
        this.$generation = generation;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object obj) {
        int generation = this.$generation;
        switch (this.kind) {
            case 0:
                SoftEtherTrafficSnapshot softEtherTrafficSnapshot = (SoftEtherTrafficSnapshot) obj;
                SoftEtherVpnService softEtherVpnService = (SoftEtherVpnService) target;
                // Both checks matter: the generation check drops snapshots from a replaced
                // connection, and the stopping check drops late snapshots from the current one
                // during teardown.
                if (softEtherVpnService.generation == generation && !softEtherVpnService.stopping) {
                    softEtherVpnService.handleTrafficUpdate(softEtherTrafficSnapshot);
                }
                return Unit.INSTANCE;
            case 1:
                SoftEtherTrafficSnapshot snapshot = (SoftEtherTrafficSnapshot) obj;
                SoftEtherVpnService service = (SoftEtherVpnService) target;
                if (service.generation == generation && !service.stopping) {
                    service.handleTrafficUpdate(snapshot);
                }
                return Unit.INSTANCE;
            default:
                SharedPreferences.Editor editor = (SharedPreferences.Editor) obj;
                Intrinsics.checkNotNullParameter(editor, "it");
                // The key is "m:" followed by the target string, so target "abc" with value 7
                // stores m:abc = 7. This code never commits or applies the editor.
                editor.putInt("m:" + ((String) target), generation);
                return Unit.INSTANCE;
        }
    }
}
