/*
 * Maps a plan error code and message to a string code through the companion's optional
 * PlanErrorCode function and passes along the captured proxy flag.
 */
package app.walk;

import vn.lanriza.softether.SoftEtherVpnService;

import functions.CoroutineInvoker;
import functions.PlanErrorCode;

public final class PlanErrorMapper implements CoroutineInvoker {
    public final boolean $useProxy;

    public PlanErrorMapper(boolean z) {
        this.$useProxy = z;
    }

    @Override // functions.CoroutineInvoker
    public final Object invoke(Object obj, Object obj2) {
        String str;
        Integer num = (Integer) obj;
        String str2 = (String) obj2;
        PlanErrorCode planErrorCode = SoftEtherVpnService.Companion.getPlanErrorCode();
        // Falls back to "internal" both when no PlanErrorCode is installed and when it returns
        // null.
        return (planErrorCode == null || (str = (String) planErrorCode.invoke(num, str2, this.$useProxy)) == null) ? "internal" : str;
    }
}
