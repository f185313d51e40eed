/*
 * Adapts the service's three-argument plan error call (code, message, whether a proxy is in use)
 * to EngineHelpers.errorReason.
 */
package app.diagnostics;

import kotlin.jvm.functions.Function3;

public final class ArgsMapper implements Function3<Integer, String, Boolean, String> {
    @Override // kotlin.jvm.functions.Function3
    public final String invoke(Integer code, String message, Boolean hasProxy) {
        return EngineHelpers.errorReason(code, message, hasProxy);
    }
}
