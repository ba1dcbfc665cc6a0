/*
 * Parcelable favourite record holding an id, a client key, a MAC address, a path, a star count and
 * a Rose flag. writeToParcel writes these in a fixed order, and the parcel constructor must read
 * them back in exactly that order.
 */
package com.renmeren.roseapplemusic.data

import android.os.Parcel
import android.os.Parcelable

class FavoriteContentDto() : Parcelable {
    /**
     * JvmField exposes each property as a public Java field with no getter or setter.
     */
    @JvmField var id: Long? = null
    @JvmField var clientKey: String? = null
    @JvmField var macAddress: String? = null
    @JvmField var path: String? = null
    @JvmField var star: Int = 0
    @JvmField var isRose: Boolean? = null

    constructor(parcel: Parcel) : this() {
        // The nullable boxed values go through writeValue/readValue, which also record null. The
        // as? cast yields null if the value read is missing or of another type.
        id = parcel.readValue(Long::class.java.classLoader) as? Long
        clientKey = parcel.readString()
        macAddress = parcel.readString()
        path = parcel.readString()
        // star is a primitive, so it uses readInt and defaults to 0 in a fresh instance.
        star = parcel.readInt()
        isRose = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(clientKey)
        parcel.writeString(macAddress)
        parcel.writeString(path)
        parcel.writeInt(star)
        parcel.writeValue(isRose)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FavoriteContentDto> {
        override fun createFromParcel(parcel: Parcel): FavoriteContentDto {
            return FavoriteContentDto(parcel)
        }

        override fun newArray(size: Int): Array<FavoriteContentDto?> {
            return arrayOfNulls(size)
        }
    }
}
