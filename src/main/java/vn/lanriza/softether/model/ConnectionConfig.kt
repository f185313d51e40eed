/*
 * Carries every setting one connect needs and sends them across as a Parcelable, read back through
 * the Parcel constructor or CREATOR. The Parcel constructor and writeToParcel form one fixed
 * sequence of values, so the two must change together: one field added, moved or dropped on one
 * side shifts every later read. Booleans travel as ints, enums by name, and lists with their own
 * count. Each nullable field is preceded by a presence int. cdnEndpointFor returns the first
 * endpoint whose serverId matches, or null. toString keeps both passwords out of logs.
 */
package vn.lanriza.softether.model

import android.os.Parcel
import android.os.Parcelable
import vn.lanriza.softether.util.SizeNegotiation

/**
 * Everything the engine needs for one connect; sent to the service as the "config" extra.
 * Every field has a default because the callers set different subsets.
 */
data class ConnectionConfig(
    val primaryHost: String = "",
    val primaryPort: Int = 443,
    val username: String = "",
    val password: String = "",
    val hubName: String = "",
    val accountName: String = "",
    val dnsPrimary: String = "",
    val dnsSecondary: String = "",
    val mtu: Int = 1400,
    val deviceName: String = "",
    val noUdpAcceleration: Boolean = false,
    /** 0 leaves the engine's own timeout. */
    val connectTimeoutMs: Int = 0,
    val rudpOnly: Boolean = false,
    val authMethod: AuthMethod = AuthMethod.PLAIN_PASSWORD,
    val clientName: String = "",
    val clientVersion: String = "",
    val clientBuild: Int = 0,
    val useEncrypt: Boolean = true,
    val useDnsOverride: Boolean = false,
    val proxyHost: String = "",
    val proxyPort: Int = 0,
    val proxyUsername: String = "",
    val proxyPassword: String = "",
    val disconnectKillSwitch: Boolean = false,
    val fallbackHost: String = "",
    val fallbackPort: Int = 0,
    val certInsecure: Boolean = false,
    val maxConnections: Int = 0,
    val tcpRaceEnabled: Boolean = true,
    /** Bit 1 the UDP lane, bit 2 the DNS lane. */
    val transportRaceModes: Int = 0,
    val primarySni: String = "",
    val secondarySni: String = "",
    val serverEndpoints: List<ServerEndpoint> = emptyList(),
    val noDelay: Boolean = false,
    val manualTuning: Boolean = false,
    val pinnedTuning: Boolean = false,
    val rudpAltPorts: List<String> = emptyList(),
    val cdnTransport: Boolean = false,
    val cdnEndpoints: List<CdnEndpoint> = emptyList(),
    val cdnEdgeIps: List<String> = emptyList(),
    val cdnRoute: CdnRoute? = null,
    /** 0 off, 1 retry without SNI, 2 omit SNI from the first dial. */
    val sniFallbackMode: Int = 0,
    val sizeSeeds: SizeNegotiation.Seeds? = null,
    val excludedApps: List<String> = emptyList(),
    /** null lets the device decide (DuplexModeSelector). */
    val fullDuplex: Boolean? = null,
    val customUdpPort: Int = 0,
    val allowUdpAccel: Boolean = false,
) : Parcelable {

    /** The CDN endpoint configured for [serverId], if any. */
    fun cdnEndpointFor(serverId: String): CdnEndpoint? = cdnEndpoints.firstOrNull { it.serverId == serverId }

    /** Reads fields in the order writeToParcel writes them. */
    constructor(parcel: Parcel) : this(
        primaryHost = parcel.readString() ?: "",
        primaryPort = parcel.readInt(),
        username = parcel.readString() ?: "",
        password = parcel.readString() ?: "",
        hubName = parcel.readString() ?: "",
        accountName = parcel.readString() ?: "",
        dnsPrimary = parcel.readString() ?: "",
        dnsSecondary = parcel.readString() ?: "",
        mtu = parcel.readInt(),
        deviceName = parcel.readString() ?: "",
        noUdpAcceleration = parcel.readInt() != 0,
        connectTimeoutMs = parcel.readInt(),
        rudpOnly = parcel.readInt() != 0,
        authMethod = AuthMethod.valueOf(parcel.readString() ?: AuthMethod.PLAIN_PASSWORD.name),
        clientName = parcel.readString() ?: "",
        clientVersion = parcel.readString() ?: "",
        clientBuild = parcel.readInt(),
        useEncrypt = parcel.readInt() != 0,
        useDnsOverride = parcel.readInt() != 0,
        proxyHost = parcel.readString() ?: "",
        proxyPort = parcel.readInt(),
        proxyUsername = parcel.readString() ?: "",
        proxyPassword = parcel.readString() ?: "",
        disconnectKillSwitch = parcel.readInt() != 0,
        fallbackHost = parcel.readString() ?: "",
        fallbackPort = parcel.readInt(),
        certInsecure = parcel.readInt() != 0,
        maxConnections = parcel.readInt(),
        tcpRaceEnabled = parcel.readInt() != 0,
        transportRaceModes = parcel.readInt(),
        primarySni = parcel.readString() ?: "",
        secondarySni = parcel.readString() ?: "",
        serverEndpoints = parcel.createTypedArrayList(ServerEndpoint.CREATOR) ?: emptyList(),
        noDelay = parcel.readInt() != 0,
        manualTuning = parcel.readInt() != 0,
        pinnedTuning = parcel.readInt() != 0,
        rudpAltPorts = parcel.createStringArrayList() ?: emptyList(),
        cdnTransport = parcel.readInt() != 0,
        cdnEndpoints = parcel.createTypedArrayList(CdnEndpoint.CREATOR) ?: emptyList(),
        cdnEdgeIps = parcel.createStringArrayList() ?: emptyList(),
        cdnRoute = if (parcel.readInt() != 0) CdnRoute(parcel) else null,
        sniFallbackMode = parcel.readInt(),
        sizeSeeds = if (parcel.readInt() != 0) {
            // Kotlin evaluates arguments left to right, so the five reads come in the order the
            // writer emits them: udpUp, udpDown, rudpUp, rudpDown, then auto as an int.
            SizeNegotiation.Seeds(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt() != 0)
        } else null,
        excludedApps = parcel.createStringArrayList() ?: emptyList(),
        fullDuplex = when (parcel.readInt()) { 1 -> true; 0 -> false; else -> null },
        customUdpPort = parcel.readInt(),
        allowUdpAccel = parcel.readInt() != 0,
    )

    /** Must keep the constructor's read order. */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Strings are written with writeString. The constructor turns a null it reads back into
        // "", so every String field arrives non-null.
        parcel.writeString(primaryHost)
        parcel.writeInt(primaryPort)
        parcel.writeString(username)
        parcel.writeString(password)
        parcel.writeString(hubName)
        parcel.writeString(accountName)
        parcel.writeString(dnsPrimary)
        parcel.writeString(dnsSecondary)
        parcel.writeInt(mtu)
        parcel.writeString(deviceName)
        // Booleans go out as 1 or 0. The reader treats any non-zero int as true.
        parcel.writeInt(if (noUdpAcceleration) 1 else 0)
        parcel.writeInt(connectTimeoutMs)
        parcel.writeInt(if (rudpOnly) 1 else 0)
        // The enum travels by its name. valueOf throws on a name it does not know, so renaming an
        // AuthMethod constant stops older parcels from reading.
        parcel.writeString(authMethod.name)
        parcel.writeString(clientName)
        parcel.writeString(clientVersion)
        parcel.writeInt(clientBuild)
        parcel.writeInt(if (useEncrypt) 1 else 0)
        parcel.writeInt(if (useDnsOverride) 1 else 0)
        parcel.writeString(proxyHost)
        parcel.writeInt(proxyPort)
        parcel.writeString(proxyUsername)
        parcel.writeString(proxyPassword)
        parcel.writeInt(if (disconnectKillSwitch) 1 else 0)
        parcel.writeString(fallbackHost)
        parcel.writeInt(fallbackPort)
        parcel.writeInt(if (certInsecure) 1 else 0)
        parcel.writeInt(maxConnections)
        parcel.writeInt(if (tcpRaceEnabled) 1 else 0)
        parcel.writeInt(transportRaceModes)
        parcel.writeString(primarySni)
        parcel.writeString(secondarySni)
        // writeTypedList writes the element count, then each element through its own
        // writeToParcel. createTypedArrayList with ServerEndpoint.CREATOR reads them back; an
        // empty list comes back as an empty list.
        parcel.writeTypedList(serverEndpoints)
        parcel.writeInt(if (noDelay) 1 else 0)
        parcel.writeInt(if (manualTuning) 1 else 0)
        parcel.writeInt(if (pinnedTuning) 1 else 0)
        // writeStringList pairs with createStringArrayList in the constructor; a count of zero
        // yields an empty list.
        parcel.writeStringList(rudpAltPorts)
        parcel.writeInt(if (cdnTransport) 1 else 0)
        parcel.writeTypedList(cdnEndpoints)
        parcel.writeStringList(cdnEdgeIps)
        // The presence flag goes first: 1 means the route's own fields follow inline and the
        // reader builds CdnRoute(parcel); 0 means nothing follows and the field reads back as
        // null.
        val route = cdnRoute
        parcel.writeInt(if (route != null) 1 else 0)
        route?.writeToParcel(parcel, flags)
        parcel.writeInt(sniFallbackMode)
        // The seeds use the same flag-then-payload pattern: with seeds present, 1 is followed by
        // five ints; otherwise a single 0 is written and nothing else.
        val seeds = sizeSeeds
        parcel.writeInt(if (seeds != null) 1 else 0)
        if (seeds != null) {
            parcel.writeInt(seeds.udpUp)
            parcel.writeInt(seeds.udpDown)
            parcel.writeInt(seeds.rudpUp)
            parcel.writeInt(seeds.rudpDown)
            parcel.writeInt(if (seeds.auto) 1 else 0)
        }
        parcel.writeStringList(excludedApps)
        // Three states fit in one int: true is 1, false is 0, null is -1. On reading, any value
        // other than 1 or 0 becomes null, so the device-chosen default survives the trip.
        parcel.writeInt(when (fullDuplex) { true -> 1; false -> 0; null -> -1 })
        parcel.writeInt(customUdpPort)
        // This is the last value written. A new field must be appended here and at the matching
        // end of the constructor, or the earlier reads shift.
        parcel.writeInt(if (allowUdpAccel) 1 else 0)
    }

    // Zero reports that the flattened data holds no file descriptors.
    override fun describeContents() = 0

    /** Leaves out the password and the proxy password. */
    override fun toString(): String =
        "ConnectionConfig($primaryHost:$primaryPort, hub=$hubName, user=$username, " +
            "endpoints=${serverEndpoints.size}, cdn=$cdnTransport, maxConnections=$maxConnections)"

    // Naming the companion CREATOR exposes it as the static CREATOR field that Parcel looks up to
    // rebuild the class. It also holds the parser for the request's SNI fallback value.
    companion object CREATOR : Parcelable.Creator<ConnectionConfig> {
        /** The request's "sniFallback": "retry" -> 1, "first" -> 2, anything else -> 0. */
        fun sniFallbackOf(value: Any?): Int = when (value) {
            "retry" -> 1
            "first" -> 2
            else -> 0
        }

        /**
         * Delegates to the Parcel constructor, which consumes exactly what writeToParcel wrote.
         */
        override fun createFromParcel(parcel: Parcel): ConnectionConfig = ConnectionConfig(parcel)
        /**
         * Returns an array of the given size filled with nulls, as Parcel expects when unpacking
         * arrays.
         */
        override fun newArray(size: Int): Array<ConnectionConfig?> = arrayOfNulls(size)
    }
}
