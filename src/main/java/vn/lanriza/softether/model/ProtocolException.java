/*
 * Checked exception that carries a non-null message describing a protocol failure.
 */
package vn.lanriza.softether.model;

import kotlin.jvm.internal.Intrinsics;

public final class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
