/*
 * An IllegalArgumentException that carries a plan defect reason and the dotted path where it was
 * found, both readable through getters.
 */
package vn.lanriza.softether.plan;

import kotlin.jvm.internal.Intrinsics;

public final class AutoPlanFormatException extends IllegalArgumentException {
    public final String path;
    public final String reason;

    public AutoPlanFormatException(String reason, String path) {
        // An empty path leaves the message as the bare reason; otherwise reason missing with path
        // lanes.tcp reads "missing at lanes.tcp".
        super(path.length() == 0 ? reason : reason + " at " + path);
        Intrinsics.checkNotNullParameter(reason, "reason");
        Intrinsics.checkNotNullParameter(path, "path");
        this.reason = reason;
        this.path = path;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getReason() {
        return this.reason;
    }
}
