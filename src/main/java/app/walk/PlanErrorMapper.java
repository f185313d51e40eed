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

    public PlanErrorMapper(boolean useProxy) {
        this.$useProxy = useProxy;
    }

    @Override // kotlin.jvm.functions.Function2
    public final String invoke(Integer code, String message) {
        String mapped;
        Function3 planErrorCode = SoftEtherVpnService.Companion.getPlanErrorCode();
        // Falls back to "internal" both when no PlanErrorCode is installed and when it returns
        // null.
        return (planErrorCode == null || (mapped = (String) planErrorCode.invoke(code, message, this.$useProxy)) == null) ? "internal" : mapped;
    }
}
