/*
 * Captures one reading of the active network link (Wi‑Fi, cellular or ethernet) as nullable signal
 * fields and renders it two ways: a space-separated key=value log line and a map of the same raw
 * fields. The derived snr and poor verdict are recomputed from the stored fields on every access,
 * so they always agree with them. The companion helpers turn raw values (Wi‑Fi standard constants,
 * frequencies in MHz, unchecked ints) into the compact values the fields hold.
 */
package vn.lanriza.softether.log

import android.net.wifi.ScanResult

/**
 * Physical-link snapshot for diagnosing drops: descriptive signal fields plus
 * a stable key=value [line]. Holds only ints/strings — no SSID/BSSID/operator names.
 */
data class LinkSample(
    val kind: String,                 // "wifi" | "cellular" | "ethernet"
    val rssi: Int? = null,            // wifi RSSI
    val noise: Int? = null,           // wifi noise floor
    val tx: Int? = null,              // wifi tx link speed
    val rx: Int? = null,              // wifi rx link speed
    val band: Int? = null,            // 2 | 5 | 6 (wifi, derived from freq)
    val width: Int? = null,           // wifi channel width
    val phy: String? = null,          // wifi phy standard: legacy|n|ac|ax|be|ad
    val radio: String? = null,        // cellular radio type
    val level: Int? = null,           // cellular signal level
    val rsrp: Int? = null,            // cellular RSRP
    val rsrq: Int? = null,            // cellular RSRQ
    val sinr: Int? = null,            // cellular SINR
    val validated: Boolean? = null,
    val metered: Boolean? = null,
    val atMs: Long = 0,
) {
    // -- Derived from rssi-noise rather than carried as a field. --
    /** rssi-noise, plausibility-bounded; null unless both readings exist. */
    val snr: Int? get() {
        // If either reading is missing the result is null, so snr never appears unless both rssi
        // and noise are set.
        val r = rssi ?: return null
        val n = noise ?: return null
        // For example, rssi -60 and noise -95 give 35; a difference below 0 or above 120 is
        // treated as implausible and becomes null.
        return (r - n).takeIf { it in 0..120 }
    }

    /**
     * Coarse self-assessment: "1" = weak/degraded link, "0" = no
     * degradation visible, "na" = not enough information. For cellular,
     * [level] is preferred over [rsrp] when present.
     */
    val poor: String get() {
        // Null means there is not enough information and becomes "na" below; any unrecognised kind
        // also lands there.
        val weak: Boolean? = when (kind) {
            "wifi" -> rssi?.let { it < POOR_WIFI_RSSI }
            "cellular" -> when {
                // Level wins even when rsrp is also set, so level 1 counts as weak whatever the
                // rsrp is.
                level != null -> level <= POOR_CELL_LEVEL
                // Only reached when there is no level; for example, rsrp -112 is below -110, so
                // the link counts as weak.
                rsrp != null -> rsrp < POOR_CELL_RSRP
                else -> null
            }
            "ethernet" -> false
            else -> null
        }
        return when (weak) {
            true -> "1"
            false -> "0"
            null -> "na"
        }
    }

    /** Greppable one-liner, optionally age-stamped. Null fields omitted. */
    fun line(event: String, ageMs: Long? = null): String =
        buildList {
            // The event label always comes first and poor always comes last, so the token order
            // stays fixed for grepping.
            add("link at=$event")
            add("kind=$kind")
            rssi?.let { add("rssi=$it") }
            noise?.let { add("noise=$it") }
            // Computed on the fly, so it appears only when both readings exist and their
            // difference passes the 0..120 bound.
            snr?.let { add("snr=$it") }
            tx?.let { add("tx=$it") }
            rx?.let { add("rx=$it") }
            band?.let { add("band=$it") }
            width?.let { add("width=$it") }
            phy?.let { add("phy=$it") }
            radio?.let { add("radio=$it") }
            level?.let { add("level=$it") }
            rsrp?.let { add("rsrp=$it") }
            rsrq?.let { add("rsrq=$it") }
            sinr?.let { add("sinr=$it") }
            // Booleans are written as 1 or 0 so every value in the line is numeric or a plain
            // token.
            validated?.let { add("validated=${if (it) 1 else 0}") }
            metered?.let { add("metered=${if (it) 1 else 0}") }
            // Negative ages are clamped, so an ageMs of -5 prints age=0.
            ageMs?.let { add("age=${it.coerceAtLeast(0)}") }
            add("poor=$poor")
        }.joinToString(" ")

    /**
     * Non-null fields as a map keyed by field name ("kind","rssi",...),
     * minus the derived snr and atMs.
     */
    fun toMap(): Map<String, Any?> = buildMap {
        // Unlike line, booleans stay as Boolean values here, and poor and age are not included.
        put("kind", kind)
        rssi?.let { put("rssi", it) }; noise?.let { put("noise", it) }
        tx?.let { put("tx", it) }; rx?.let { put("rx", it) }
        band?.let { put("band", it) }; width?.let { put("width", it) }
        phy?.let { put("phy", it) }; radio?.let { put("radio", it) }
        level?.let { put("level", it) }; rsrp?.let { put("rsrp", it) }
        rsrq?.let { put("rsrq", it) }; sinr?.let { put("sinr", it) }
        validated?.let { put("validated", it) }; metered?.let { put("metered", it) }
    }

    companion object {
        // Thresholds used by [poor].
        const val POOR_WIFI_RSSI = -75
        /**
         * Because poor uses a <= comparison, levels 0 and 1 both count as weak.
         */
        const val POOR_CELL_LEVEL = 1
        const val POOR_CELL_RSRP = -110
        /** WifiInfo.standard → the greppable phy slot. Unknowns degrade to null. */
        fun phyOfStandard(standard: Int): String? = when (standard) {
            // Each known platform constant maps to a short token, and any value not listed here
            // gives null.
            ScanResult.WIFI_STANDARD_LEGACY -> "legacy"
            ScanResult.WIFI_STANDARD_11N -> "n"
            ScanResult.WIFI_STANDARD_11AC -> "ac"
            ScanResult.WIFI_STANDARD_11AX -> "ax"
            ScanResult.WIFI_STANDARD_11AD -> "ad"
            ScanResult.WIFI_STANDARD_11BE -> "be"
            else -> null
        }
        /** Maps a freq in MHz to the nominal 2.4/5/6GHz band slot. */
        fun bandOfMhz(mhz: Int): Int? = when (mhz) {
            in 2400..2499 -> 2
            in 4900..5924 -> 5
            in 5925..7199 -> 6
            else -> null
        }
        /**
         * Clamp helper: keep [v] only when it lies in [lo, hi], else null.
         */
        fun inRange(v: Int?, lo: Int, hi: Int): Int? = v?.takeIf { it in lo..hi }
    }
}
