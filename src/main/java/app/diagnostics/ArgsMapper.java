/*
 * Adapts a generic three-argument call to CdnUtils.classifyError, casting the arguments and moving
 * the String from second place to first.
 */
package app.diagnostics;

import kotlin.jvm.functions.Function3;

public final class ArgsMapper implements Function3<Integer, String, Boolean, String> {
    @Override // kotlin.jvm.functions.Function3
    public final String invoke(Integer first, String second, Boolean third) {
        Integer integer = (Integer) first;
        return EngineHelpers.errorReason(integer, (String) second, (Boolean) third);
    }
}
