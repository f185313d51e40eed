/*
 * A Parcelable CDN lane whose Parcel constructor reads host, edge, port and serverId in the exact
 * order writeToParcel writes them, so the two must change together. A null host or serverId reads
 * back as "", while edge keeps null.
 */
package vn.lanriza.softether.model

import android.os.Parcel
import android.os.Parcelable

/** Single CDN lane: one host and port for one server. */
data class CdnRoute(
    val host: String,
    val edge: String?,
    val port: Int,
    val serverId: String,
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readInt(),
        parcel.readString() ?: "",
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(host)
        parcel.writeString(edge)
        parcel.writeInt(port)
        parcel.writeString(serverId)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CdnRoute> {
        override fun createFromParcel(parcel: Parcel) = CdnRoute(parcel)
        override fun newArray(size: Int) = arrayOfNulls<CdnRoute>(size)
    }
}
