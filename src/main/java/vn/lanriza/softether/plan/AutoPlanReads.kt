/*
 * The Kotlin call forms of the decode helpers in AutoPlanKt (Java statics): plain and extension
 * forms, and a fail typed Nothing so callers can use it where a value is expected.
 */
package vn.lanriza.softether.plan

internal fun fail(reason: String, path: String): Nothing = throw AutoPlanFormatException(reason, path)

internal fun joinPath(path: String, segment: String): String = AutoPlanKt.joinPath(path, segment)

@JvmName("joinPathTo")
internal fun String.joinPath(segment: String): String = AutoPlanKt.joinPath(this, segment)

internal fun requireValue(m: Map<*, *>, path: String, key: String): Any? = AutoPlanKt.requireValue(m, path, key)

@JvmName("requireValueOf")
internal fun Map<*, *>.requireValue(path: String, key: String): Any? = AutoPlanKt.requireValue(this, path, key)

internal fun intOf(m: Map<*, *>, path: String, key: String, min: Long, max: Long): Long =
    AutoPlanKt.intOf(m, path, key, min, max)

@JvmName("intOfMap")
internal fun Map<*, *>.intOf(path: String, key: String, min: Long, max: Long): Long =
    AutoPlanKt.intOf(this, path, key, min, max)

internal fun boolOf(m: Map<*, *>, path: String, key: String): Boolean = AutoPlanKt.boolOf(m, path, key)

internal fun match(m: Map<*, *>, path: String, key: String, predicate: (String) -> Boolean): String =
    AutoPlanKt.match(m, path, key, predicate)

@JvmName("matchMap")
internal fun Map<*, *>.match(path: String, key: String, predicate: (String) -> Boolean): String =
    AutoPlanKt.match(this, path, key, predicate)
