/*
 * Reads the CPU time of a process from its /proc/<pid>/stat line.
 */
package app.cpu

/**
 * utime + stime (fields 14 and 15) in clock ticks, or null when the line cannot be read. The
 * fields are counted after the ")" closing the command name, which may itself hold spaces.
 */
fun parseCpuTicks(stat: String): Long? {
    val fields = stat.substringAfterLast(')', "").trim().split(' ').filter { it.isNotEmpty() }
    // fields[0] is field 3 (state), so utime and stime sit at 11 and 12.
    val utime = fields.getOrNull(11)?.toLongOrNull() ?: return null
    val stime = fields.getOrNull(12)?.toLongOrNull() ?: return null
    return utime + stime
}
