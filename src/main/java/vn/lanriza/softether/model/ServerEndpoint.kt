package vn.lanriza.softether.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A server endpoint to dial, classified by kind
 * (directName, directIp, CDN WebSocket or relay).
 */
data class ServerEndpoint(
    val serverId: String,
    val dial: String,
    val tlsName: String,
    val port: Int,
    val kind: String
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ServerEndpoint> {
        const val KIND_DIRECT_NAME = "directName"
        const val KIND_DIRECT_IP = "directIp"
        const val KIND_CDN_WS = "cdnws"
        const val KIND_RELAY = "relay"

        /**
         * Holds only the two direct kinds, not cdnws or relay.
         */
        val KINDS = setOf(KIND_DIRECT_NAME, KIND_DIRECT_IP)

        /** Known SoftEther infrastructure domains. */
        val SOFTETHER_CLOUD_DOMAINS = listOf(
            "softether.net",
            "vpnazure.net",
            "softether-network.net",
            "uxcom.jp"
        )

        /**
         * Whether [host] is one of the known SoftEther infrastructure domains
         * or a subdomain of one, ignoring surrounding whitespace, trailing dots and case.
         */
        fun isSoftEtherCloudHost(host: String): Boolean {
            // " VPN.SoftEther.NET. " becomes "vpn.softether.net", which matches by suffix.
            val name = host.trim().trimEnd('.').lowercase()
            for (domain in SOFTETHER_CLOUD_DOMAINS) {
                // The leading dot stops "mysoftether.net" from matching "softether.net".
                if (name == domain || name.endsWith(".$domain")) return true
            }
            return false
        }

        override fun createFromParcel(parcel: Parcel): ServerEndpoint = ServerEndpoint(parcel)
        override fun newArray(size: Int): Array<ServerEndpoint?> = arrayOfNulls(size)
    }

    /**
     * Read order mirrors writeToParcel; a null kind falls back to directName, and other null
     * strings become empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: KIND_DIRECT_NAME
    )

    val isRelay: Boolean get() = kind == KIND_RELAY

    /**
     * Must keep the constructor's read order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serverId)
        parcel.writeString(dial)
        parcel.writeString(tlsName)
        parcel.writeInt(port)
        parcel.writeString(kind)
    }

    override fun describeContents() = 0
}
