/*
 * Checked exception that carries a non-null message describing an authentication failure.
 */
package vn.lanriza.softether.model;

import kotlin.jvm.internal.Intrinsics;

public final class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
