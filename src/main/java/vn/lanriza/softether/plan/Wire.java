/*
 * Checks strings against fixed grammars and turns untyped decoded values into typed ones. The is*
 * methods answer yes or no for a String already in hand. The coercions take any Object and return
 * null when it is the wrong type or does not match; otherwise they return the same value, so
 * callers test one null instead of a type and a match. int_ alone converts, widening boxed numbers
 * to Long.
 */
package vn.lanriza.softether.plan;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Regex;

/**
 * Wire-value grammars and typed value extraction: each coercion returns its input when it fits
 * the grammar and null otherwise.
 */
public final class Wire {

  /**
   * Shared stateless instance; the compiled patterns are static, so every caller uses the same
   * matchers.
   */
  public static final Wire INSTANCE = new Wire();

  /** [MAX_INT] is the largest integer a JSON double holds exactly (2^53 - 1). */
  public static final long MAX_INT = 9007199254740991L;

  /** Identifiers: 1-64 letters, digits, '_', '.' or '-'. */
  public static final Regex idPattern = new Regex("[A-Za-z0-9_.-]{1,64}");

  /** Label tokens: 1-64 letters, digits, '_' or '-'. */
  public static final Regex labelPattern = new Regex("[A-Za-z0-9_-]{1,64}");

  /** A plan id: lowercase UUID with hyphens. */
  public static final Regex uuidPattern =
      new Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

  /** Host names: dot-separated DNS labels. */
  public static final Regex hostPattern =
      new Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");

  /** Revision tokens: visible ASCII, no spaces, at most 64. */
  public static final Regex revPattern = new Regex("[\\x21-\\x7e]{1,64}");

  /** Scopes: 32 lowercase hex digits. */
  public static final Regex scopePattern = new Regex("[0-9a-f]{32}");

  /** The identifier grammar. */
  public final boolean isId(String v) {
    Intrinsics.checkNotNullParameter(v, "v");
    return idPattern.matches(v);
  }

  /** The host grammar, at most 253 characters. */
  public final boolean isHost(String v) {
    Intrinsics.checkNotNullParameter(v, "v");
    // The pattern limits each label to 63 characters but not the whole name, so the 253-character
    // cap on total length is checked separately, and first.
    return v.length() <= 253 && hostPattern.matches(v);
  }

  /** The rev grammar. */
  public final boolean isRev(String v) {
    Intrinsics.checkNotNullParameter(v, "v");
    return revPattern.matches(v);
  }

  /** The plan-id grammar — a lowercase hyphenated UUID. */
  public final boolean isUuid(String v) {
    Intrinsics.checkNotNullParameter(v, "v");
    return uuidPattern.matches(v);
  }

  /** A node name: host grammar, at most 253 characters. */
  public final String host(Object obj) {
    String str = obj instanceof String ? (String) obj : null;
    // Same test as isHost, but a non-String, such as a number or null, yields null instead of
    // reaching the pattern.
    return (str == null || str.length() > 253 || !hostPattern.matches(str)) ? null : str;
  }

  /** A host epoch: a bounded label token. */
  public final String hostEpoch(Object obj) {
    String str = obj instanceof String ? (String) obj : null;
    // Uses the label grammar, which, unlike the id grammar, has no '.'.
    return (str == null || !labelPattern.matches(str)) ? null : str;
  }

  /** An identifier: ID grammar. */
  public final String id(Object obj) {
    String str = obj instanceof String ? (String) obj : null;
    return (str == null || !idPattern.matches(str)) ? null : str;
  }

  /**
   * An integral number within [lo, hi]: boxed integer types as they are, finite doubles and
   * floats only when integral. Strings and anything else are null.
   */
  public final Long int_(Object obj, long lo, long hi) {
    // Each branch first produces a candidate Long or null, and the shared range check below
    // applies to all of them.
    Long result;
    if (obj instanceof Integer) {
      result = Long.valueOf(((Number) obj).intValue());
    } else if (obj instanceof Long) {
      result = Long.valueOf(((Number) obj).longValue());
    } else if (obj instanceof Short) {
      result = Long.valueOf(((Number) obj).shortValue());
    } else if (obj instanceof Byte) {
      result = Long.valueOf(((Number) obj).byteValue());
    } else if (obj instanceof Double) {
      Number number = (Number) obj;
      if (Double.isInfinite(number.doubleValue()) || Double.isNaN(number.doubleValue())) {
        result = null;
      } else {
        // A double counts as integral only if it equals its own floor: 3.0 passes, while 2.5 is
        // rejected because its floor is 2.0.
        double floor = Math.floor(number.doubleValue());
        if (number.doubleValue() != floor) {
          result = null;
        } else if (Math.abs(number.doubleValue()) <= 9.3E18d) {
          result = Long.valueOf((long) number.doubleValue());
        } else {
          result = null;
        }
      }
    } else {
      // Only Float remains; BigInteger, Character, String and every other type end here as null,
      // without a range check.
      if (!(obj instanceof Float)) {
        return null;
      }
      Number number = (Number) obj;
      if (Float.isInfinite(number.floatValue()) || Float.isNaN(number.floatValue())) {
        result = null;
      } else {
        float floor = (float) Math.floor(number.floatValue());
        if (number.floatValue() != floor) {
          result = null;
        } else {
          result = Long.valueOf((long) number.floatValue());
        }
      }
    }
    // Bounds are inclusive: int_(10, 0, 10) returns 10, int_(11, 0, 10) returns null, and
    // int_(3.0, 0, 10) returns 3 as a Long.
    if (result == null) {
      return null;
    }
    long value = result.longValue();
    if (lo <= value && value <= hi) {
      return result;
    }
    return null;
  }

  /** The plan-id surface — [isUuid] lifted to a coercion. */
  public final String planId(Object obj) {
    String str = obj instanceof String ? (String) obj : null;
    // Lowercase only: an uppercase hex digit in otherwise valid text gives null.
    return (str == null || !uuidPattern.matches(str)) ? null : str;
  }

  /** A revision: bounded, visible-ASCII tokens only. */
  public final String rev(Object obj) {
    String str = obj instanceof String ? (String) obj : null;
    // A space, a control character or a non-ASCII character anywhere makes the whole value null,
    // since the pattern has to match every character.
    return (str == null || !revPattern.matches(str)) ? null : str;
  }

  /** A scope: 32 lowercase hex digits. */
  public final String scope(Object obj) {
    String str = obj instanceof String ? (String) obj : null;
    // Exactly 32 characters; a 33-digit value or an uppercase value gives null.
    return (str == null || !scopePattern.matches(str)) ? null : str;
  }
}
