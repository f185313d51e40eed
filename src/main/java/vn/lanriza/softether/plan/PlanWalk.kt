/*
 * Decodes a native status array into NativeEffective. It needs at least 11 slots with slot 0 equal
 * to 1; otherwise the result is null.
 */
package vn.lanriza.softether.plan

/**
 * 0 reads as false and 1 as true; any other value is null.
 */
fun boolAt(ls: LongArray, i: Int): Boolean? = when (ls[i]) {
    0L -> false; 1L -> true; else -> null
}

/**
 * A negative slot reads as null.
 */
fun intAt(ls: LongArray, i: Int): Int? =
    if (ls[i] < 0L) null else ls[i].toInt()

fun nativeEffectiveOf(
    ls: LongArray?, b: Boolean?, cdn: Boolean = false,
): NativeEffective? =
    if (ls == null || ls.size < 11 || ls[0] != 1L) null
    else NativeEffective(
        intAt(ls, 1), boolAt(ls, 2),
        boolAt(ls, 3), boolAt(ls, 4),
        intAt(ls, 5), intAt(ls, 6),
        boolAt(ls, 7), boolAt(ls, 8),
        intAt(ls, 9),
        b,
        cdn,
    )
