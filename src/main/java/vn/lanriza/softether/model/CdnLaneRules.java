/*
 * Holds limits for CDN lanes and the syntax checks for hosts, ports, IP literals, tokens and
 * paths. Each check stands alone and returns false instead of throwing on bad input. Only
 * isIpLiteral goes further than pattern and character tests, by parsing the address itself.
 */
package vn.lanriza.softether.model;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Regex;

import java.net.Inet6Address;
import java.net.InetAddress;

public final class CdnLaneRules {
    public static final int DEFAULT_CONNECTIONS = 2;
    public static final CdnLaneRules INSTANCE = new CdnLaneRules();
    public static final int MAX_CONNECTIONS = 32;
    public static final int MAX_EDGE_IPS = 10;
    public static final int MAX_HOSTS = 6;
    public static final int MAX_PORTS = 4;
    public static final int NODE_BUDGET_MS = 30000;
    public static final int SESSION_TIMEOUT_MS = 15000;
    /**
     * A host starts and ends with a letter, digit or underscore and may hold dots and hyphens in
     * between; a single character also matches.
     */
    public static final Regex HOST_PATTERN = new Regex("^[A-Za-z0-9_](?:[A-Za-z0-9_.-]{0,251}[A-Za-z0-9_])?$");
    public static final Regex IPV4_PATTERN = new Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");
    /**
     * A character filter for IPv6 candidates only, 2 to 45 hex digits, colons or dots; it proves
     * nothing about structure.
     */
    public static final Regex IP_LITERAL_CHARS_PATTERN = new Regex("^[0-9A-Fa-f:.]{2,45}$");

    public final boolean isHost(String host) {
        Intrinsics.checkNotNullParameter(host, "s");
        // The 253-character cap and the ban on empty labels are checked beside the regex, so a.b
        // passes and a..b fails.
        return host.length() <= 253 && HOST_PATTERN.matches(host) && !host.contains("..");
    }

    public final boolean isPort(int port) {
        // Accepts 1 to 65535; both 0 and 65536 fail.
        return 1 <= port && port < 65536;
    }

    public final boolean isIpLiteral(String ip) {
        Intrinsics.checkNotNullParameter(ip, "s");
        if (IPV4_PATTERN.matches(ip)) {
            return true;
        }
        if (!IP_LITERAL_CHARS_PATTERN.matches(ip)) {
            return false;
        }
        // An IPv6 literal has at least two colons.
        int colons = 0;
        int size = ip.length();
        for (int i = 0; i < size; i++) {
            if (ip.charAt(i) == ':') {
                colons++;
            }
        }
        // Fewer than two colons cannot be IPv6, so a string such as 1:2 is rejected without
        // parsing.
        if (colons < 2) {
            return false;
        }
        try {
            // The filters above mean only strings shaped like literals reach getByName; a parse
            // failure or a result that is not an Inet6Address gives false.
            return InetAddress.getByName(ip) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isToken(String value) {
        Intrinsics.checkNotNullParameter(value, "s");
        int size = value.length();
        // A token is 1 to 255 characters of printable ASCII with no space, each from '!' (33) up
        // to '~' (126).
        if (!(1 <= size && size < 256)) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            char ch = value.charAt(i);
            if (!('!' <= ch && ch < 127)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isPath(String path) {
        Intrinsics.checkNotNullParameter(path, "s");
        int size = path.length();
        // A path must start with '/', be 1 to 511 characters long and use the same space-free
        // printable range as tokens; "/" alone passes.
        if (!(1 <= size && size < 512) || path.charAt(0) != '/') {
            return false;
        }
        for (int i = 0; i < size; i++) {
            char ch = path.charAt(i);
            if (!('!' <= ch && ch < 127)) {
                return false;
            }
        }
        return true;
    }
}
