/*
 * Defines the fixed set of session end cause strings and exposes them in one ordered list. It also
 * translates engine error codes into causes, and any code it does not recognise falls back to
 * unknown.
 */
package vn.lanriza.softether.log;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class SessionEndCause {
    public static final String ACCESS_DENIED = "access_denied";
    public static final String ACCOUNT_EXPIRED = "account_expired";
    public static final String AUTH_FAILED = "auth_failed";
    public static final String DEVICE_LIMIT = "device_limit";
    public static final String DNS_FAILED = "dns_failed";
    public static final String ENGINE_CRASH = "engine_crash";
    public static final String KEEPALIVE_TIMEOUT = "keepalive_timeout";
    public static final String KILLSWITCH = "killswitch";
    public static final String MTU = "mtu";
    public static final String NETWORK_CHANGED = "network_changed";
    public static final String NETWORK_LOST = "network_lost";
    public static final String OS_REVOKED = "os_revoked";
    public static final String PROXY_FAILED = "proxy_failed";
    public static final String SERVER_CLOSED = "server_closed";
    public static final String SLEEP = "sleep";
    public static final String TLS_FAILED = "tls_failed";
    public static final String UNKNOWN = "unknown";
    public static final String UPDATE = "update";
    public static final String USER = "user";
    public static final SessionEndCause INSTANCE;
    public static final List<String> ALL;

    static {
        INSTANCE = new SessionEndCause();
        // ALL holds every cause declared above exactly once, from user through unknown, so a new
        // cause must be added here as well as declared.
        ALL = CollectionsKt.listOf(new String[]{USER, NETWORK_LOST, NETWORK_CHANGED, SLEEP, SERVER_CLOSED, AUTH_FAILED, ACCESS_DENIED, ACCOUNT_EXPIRED, DEVICE_LIMIT, KEEPALIVE_TIMEOUT, TLS_FAILED, DNS_FAILED, PROXY_FAILED, MTU, KILLSWITCH, OS_REVOKED, ENGINE_CRASH, UPDATE, UNKNOWN});
    }

    /**
     * Returns the one shared list held in ALL, not a new copy.
     */
    public final List<String> getALL() {
        return ALL;
    }

    // Maps an engine error code to a session end cause.
    public final String ofErrorCode(String code) {
        // A null code skips the switch and yields unknown, as does any code not listed, e.g.
        // "timeout".
        if (code != null) {
            switch (code) {
                case "access_denied":
                    return ACCESS_DENIED;
                case "auth_failed":
                    return AUTH_FAILED;
                // Some codes are renamed rather than passed through: permission_denied becomes
                // os_revoked, remote_disconnect becomes server_closed and sessions_limit becomes
                // device_limit, while access_denied, auth_failed and proxy_failed keep their
                // names.
                case "permission_denied":
                    return OS_REVOKED;
                case "proxy_failed":
                    return PROXY_FAILED;
                case "remote_disconnect":
                    return SERVER_CLOSED;
                case "sessions_limit":
                    return DEVICE_LIMIT;
            }
        }
        return UNKNOWN;
    }
}
