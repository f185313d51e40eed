/*
 * Carries one server's CDN settings (TLS name, host and port lists, path and optional token)
 * across Android Parcel boundaries. The Parcel constructor reads fields in the exact order
 * writeToParcel writes them, with ports written as an int array and rebuilt as a List. Null
 * strings and lists read back as "" or empty, while token stays nullable. toString leaves out path
 * and token and shows only the host count.
 */
package vn.lanriza.softether.model

import android.os.Parcel
import android.os.Parcelable

/** Per-server CDN endpoint config. */
data class CdnEndpoint(
    val serverId: String,
    val tlsName: String,
    val hosts: List<String>,
    val ports: List<Int>,
    val path: String,
    val token: String? = null,
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.createStringArrayList() ?: emptyList(),
        parcel.createIntArray()?.toList() ?: emptyList(),
        parcel.readString() ?: "",
        parcel.readString(),
    )

    override fun toString(): String =
        "CdnEndpoint($serverId, tls=$tlsName, hosts=${hosts.size}, ports=$ports)"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serverId)
        parcel.writeString(tlsName)
        parcel.writeStringList(hosts)
        parcel.writeIntArray(ports.toIntArray())
        parcel.writeString(path)
        parcel.writeString(token)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CdnEndpoint> {
        override fun createFromParcel(parcel: Parcel) = CdnEndpoint(parcel)
        override fun newArray(size: Int) = arrayOfNulls<CdnEndpoint>(size)
    }
}
