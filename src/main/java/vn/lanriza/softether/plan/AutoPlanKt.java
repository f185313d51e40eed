/*
 * Helpers that read an automatic plan out of nested maps. Each reader fetches a key through
 * requireValue, checks its type or range, and throws AutoPlanFormatException with a dotted path
 * built by joinPath. That way every error names the exact key that failed.
 */
package vn.lanriza.softether.plan;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Regex;

import java.util.Map;

public final class AutoPlanKt {
    /**
     * Matches any character other than a letter, digit or underscore; joinPath replaces each one
     * with '?'.
     */
    public static final Regex SANITIZER_PATTERN = new Regex("[^A-Za-z0-9_]");

    // Appends a sanitized key, cut to 32 characters, to a dotted path.
    public static final String joinPath(String path, String segment) {
        String safe = SANITIZER_PATTERN.replace(segment, "?");
        if (safe.length() > 32) {
            safe = safe.substring(0, 32);
            Intrinsics.checkNotNullExpressionValue(safe, "substring(...)");
        }
        // An empty parent gives just the key, so joinPath("", "lanes") is "lanes" and
        // joinPath("lanes", "tcp-1") is "lanes.tcp?1".
        return path.length() == 0 ? safe : path + '.' + safe;
    }

    public static final boolean boolOf(Map map, String path, String key) {
        Object value = requireValue(map, path, key);
        Boolean flag;
        if (value instanceof Boolean) {
            flag = (Boolean) value;
        } else {
            flag = null;
        }
        // Any non-Boolean value, including a stored null, fails as invalid rather than missing.
        if (flag == null) {
            throw new AutoPlanFormatException(AutoPlanDefect.INVALID, joinPath(path, key));
        }
        return flag;
    }

    /**
     * Never returns normally; the Void return type only lets callers use it where a value is
     * expected.
     */
    public static final Void fail(String reason, String path) {
        throw new AutoPlanFormatException(reason, path);
    }

    public static final long intOf(Map map, String path, String key, long min, long max) {
        // Conversion and range checking happen in Wire.int_; a null result from it is reported as
        // invalid at the key's path.
        Long value = Wire.INSTANCE.int_(requireValue(map, path, key), min, max);
        if (value == null) {
            throw new AutoPlanFormatException(AutoPlanDefect.INVALID, joinPath(path, key));
        }
        return value;
    }

    public static final String match(Map map, String path, String key, Function1 predicate) {
        Object value = requireValue(map, path, key);
        // The value must be a String, and the predicate is called only after that check passes.
        if (!(value instanceof String) || !(Boolean) predicate.invoke(value)) {
            throw new AutoPlanFormatException(AutoPlanDefect.INVALID, joinPath(path, key));
        }
        return (String) value;
    }

    public static final Object requireValue(Map<?, ?> map, String path, String key) {
        // Presence is tested with containsKey, so a key mapped to null counts as present and its
        // null goes on to the caller's type check.
        if (!map.containsKey(key)) {
            throw new AutoPlanFormatException(AutoPlanDefect.MISSING, joinPath(path, key));
        }
        return map.get(key);
    }
}
