/*
 * Checked exception that carries a non-null message describing a timeout.
 */
package vn.lanriza.softether.model;

import kotlin.jvm.internal.Intrinsics;

public final class TimeoutException extends Exception {
    public TimeoutException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
