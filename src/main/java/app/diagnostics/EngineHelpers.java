/*
 * Static helpers that turn engine signals into short diagnostic text. errorReason maps a numeric
 * error code, and for some codes the error message, to a reason string. connectionStateLabel folds
 * lifecycle state names into five labels, and cdnLaneParams flattens the active CDN lane into a
 * parameter map. The static initializer builds two tables once: a host-to-label map and the list
 * of tuning and transport keys.
 */
package app.diagnostics;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import vn.lanriza.softether.model.CdnLaneStatus;

/**
 * Helper tĩnh cho engine: map lỗi → reason, nhãn trạng thái, params đường CDN.
 */
public abstract class EngineHelpers {
    /**
     * Host của cụm CDN-over-WS → nhãn ngắn.
     */
    public static final Map cdnHosts;

    /**
     * Danh sách khóa cấu hình tuning/transport.
     */
    public static final List tuningKeys;

    /**
     * Trạng thái đường CDN đang dùng → map params (null → rỗng).
     */
    public static Map<String, Object> cdnLaneParams(final CdnLaneStatus cdnLane) {
        // A null lane gives an empty map rather than null, so the result is never null.
        if (cdnLane == null) return MapsKt.emptyMap();
        // The map always has exactly these three keys, with values taken straight from the lane's
        // getters.
        return MapsKt.mapOf(new Pair("cdnHost", cdnLane.getHost()), new Pair("cdnEdge", cdnLane.getEdge()), new Pair("cdnPort", cdnLane.getPort()));
    }

    /**
     * Map mã lỗi engine (+ thông điệp lỗi) → reason.
     */
    public static String errorReason(final Integer code, final String raw, final boolean inFallback) {
        // The fixed codes are tested first, and each one returns at once, so the message text is
        // read only for codes that fall through. Example: code 12 gives access_denied whatever raw
        // says.
        if (code == null || code != 150) {
            if (code == null || code != 9) {
                if (code == null || code != 12) {
                    if (code == null || code != 20) {
                        if ((code == null || code != 15) && (code == null || code != 16)) {
                            // Codes 1 and 7 give server_unreachable, or proxy_failed when the
                            // attempt is already on the fallback path.
                            if ((code == null || code != 1) && (code == null || code != 7)) {
                                // The text is scanned only when raw is non-null and the code is
                                // null, 99, or below 8 but not 2. So code 2, and any unmatched
                                // code of 8 or more other than 99, always ends as internal.
                                // Example: code 99, raw "Connection timed out" and inFallback
                                // false give server_unreachable.
                                if ((code == null || code != 2) && (code == null || code == 99 || code < 8) && raw != null) {
                                    // Locale.ROOT makes the lowercasing independent of the device
                                    // language, so the ASCII keyword checks match the same way
                                    // everywhere.
                                    final String lower = raw.toLowerCase(Locale.ROOT);
                                    Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
                                    // Order matters: a message that contains both "auth" and
                                    // "proxy" is classed as auth_failed, and the connection
                                    // keywords are checked last.
                                    if (lower.contains("auth") || lower.contains("password")) {
                                        return "auth_failed";
                                    } else if (lower.contains("proxy")) {
                                        return "proxy_failed";
                                    } else if (lower.contains("resolve") || lower.contains("timed out") || lower.contains("timeout") || lower.contains("connect")) {
                                        if (inFallback) {
                                            return "proxy_failed";
                                        } else {
                                            return "server_unreachable";
                                        }
                                    }
                                }
                                // Reached when raw is null, when the code skips the scan, or when
                                // no keyword matched.
                                return "internal";
                            } else if (!inFallback) {
                                return "server_unreachable";
                            } else {
                                return "proxy_failed";
                            }
                        } else {
                            return "server_busy";
                        }
                    } else {
                        return "sessions_limit";
                    }
                } else {
                    return "access_denied";
                }
            } else {
                return "auth_failed";
            }
        } else {
            return "remote_disconnect";
        }
    }

    /**
     * Engine lifecycle state → label ngắn.
     */
    public static String connectionStateLabel(final String state) {
        String result;
        // A switch on a null String throws NullPointerException, so state must be non-null.
        // Matching is exact and case-sensitive.
        switch (state) {
            case "CONNECTED": {
                result = "connected";
                break;
            }
            // All handshake and setup phases collapse into the single label connecting.
            case "CONNECTING":
            case "TLS_HANDSHAKE":
            case "PROTOCOL_HANDSHAKE":
            case "AUTHENTICATING":
            case "SESSION_SETUP": {
                result = "connecting";
                break;
            }
            case "DISCONNECTED": {
                result = "disconnected";
                break;
            }
            case "DISCONNECTING": {
                result = "disconnecting";
                break;
            }
            // Any state name not listed above, including a different letter case of a listed one,
            // is reported as error.
            default: {
                result = "error";
                break;
            }
        }
        return result;
    }

    static {
        // Both static fields are assigned here, once, when the class is initialised.
        cdnHosts = MapsKt.mapOf(new Pair("buc-1.vpn-nodes.example", "buc-1"), new Pair("buc-2.vpn-nodes.example", "buc-2"));
        // Arrays.asList gives a fixed-size list backed by the array: elements can be replaced but
        // not added or removed.
        tuningKeys = Arrays.asList(new String[]{"maxConnections", "halfConnection", "udpAcceleration", "mtu", "qos", "transport.tcp", "endpoints", "restricted", "transportSelect", "transport.rudp.udp", "transport.rudp.dns",
                "transport.cdnws"
        });
    }
}
