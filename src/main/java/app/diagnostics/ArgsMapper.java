/*
 * Adapts a generic three-argument call to CdnUtils.classifyError, casting the arguments and moving
 * the String from second place to first.
 */
package app.diagnostics;

import functions.TriFunction;

public final class ArgsMapper implements TriFunction {
    @Override // functions.TriFunction
    public final Object invoke(Object first, Object second, Object third) {
        Integer integer = (Integer) first;
        return CdnUtils.classifyError((String) second, integer, (Boolean) third);
    }
}
