/*
 * Unchecked exception carrying an error code, message and details; getMessage returns the stored
 * message because the superclass is built without one.
 */
package app.bridge;

public final class BridgeException extends RuntimeException {
    public final String code;
    public final String details;
    public final String message;

    public BridgeException(String code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
