/*
 * Checked exception that carries a non-null message describing an authentication failure.
 */
package vn.lanriza.softether.model;

import intrinsics.ActionMatchers;

public final class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
        ActionMatchers.checkNotNullParameter(message, "message");
    }
}
