/*
 * Maps a plan error code and message to a string code through the companion's optional
 * PlanErrorCode function and passes along the captured proxy flag.
 */
package app.walk;

import vn.lanriza.softether.SoftEtherVpnService;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class PlanErrorMapper implements Function2<Integer, String, String> {
    public final boolean $useProxy;

    public PlanErrorMapper(boolean z) {
        this.$useProxy = z;
    }

    @Override // functions.CoroutineInvoker
    public final String invoke(Integer obj, String obj2) {
        String str;
        Integer num = (Integer) obj;
        String str2 = (String) obj2;
        Function3 planErrorCode = SoftEtherVpnService.Companion.getPlanErrorCode();
        // Falls back to "internal" both when no PlanErrorCode is installed and when it returns
        // null.
        return (planErrorCode == null || (str = (String) planErrorCode.invoke(num, str2, this.$useProxy)) == null) ? "internal" : str;
    }
}
