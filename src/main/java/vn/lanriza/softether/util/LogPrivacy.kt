/*
 * Decides how private values (peer addresses) appear in logs: as they are when showPrivate is on,
 * otherwise as a short stable tag, so lines about the same peer still match without naming it.
 */
package vn.lanriza.softether.util

import java.security.MessageDigest

object LogPrivacy {

    @Volatile
    var showPrivate: Boolean = false

    /** `peer <value>`, or `peer #` and the first 8 hex digits of the value's SHA-256. */
    fun tag(value: String): String {
        if (showPrivate) return "peer $value"
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return "peer #" + digest.take(4).joinToString("") { "%02x".format(it) }
    }
}
