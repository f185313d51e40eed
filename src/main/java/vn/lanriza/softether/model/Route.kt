/*
 * Carries one VPN route as an address and prefix length, so it can pass between Android components
 * as a Parcelable.
 */
package vn.lanriza.softether.model

import android.os.Parcel
import android.os.Parcelable

/**
 * VPN 路由信息
 * @param address 目标网络地址
 * @param prefixLength 子网掩码前缀长度 (如 24, 8, 0)
 */
data class Route(
    val address: String,
    val prefixLength: Int
) : Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them; a null address becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readInt()
    )

    /**
     * Must keep this order, or the Parcel constructor reads misaligned fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeInt(prefixLength)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Route> {
        override fun createFromParcel(parcel: Parcel): Route = Route(parcel)
        override fun newArray(size: Int): Array<Route?> = arrayOfNulls(size)
    }
}
