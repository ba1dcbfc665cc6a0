/*
 * Holds artwork size, image URL and color strings, and carries them between components as a
 * Parcelable.
 */
package com.renmeren.roseapplemusic.data

import android.os.Parcel
import android.os.Parcelable

class AppleMusicArtworkData() : Parcelable {
    var width: Int? = null
    var height: Int? = null
    var url: String? = null
    var bgColor: String? = null
    var textColor1: String? = null
    var textColor2: String? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any field added or moved
     * must be changed in both places.
     */
    constructor(parcel: Parcel) : this() {
        // readValue with as? Int lets a null width or height, written by writeValue, come back as
        // null and not 0.
        width = parcel.readValue(Int::class.java.classLoader) as? Int
        height = parcel.readValue(Int::class.java.classLoader) as? Int
        url = parcel.readString()
        bgColor = parcel.readString()
        textColor1 = parcel.readString()
        textColor2 = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(width)
        parcel.writeValue(height)
        parcel.writeString(url)
        parcel.writeString(bgColor)
        parcel.writeString(textColor1)
        parcel.writeString(textColor2)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppleMusicArtworkData> {
        override fun createFromParcel(parcel: Parcel): AppleMusicArtworkData {
            return AppleMusicArtworkData(parcel)
        }

        override fun newArray(size: Int): Array<AppleMusicArtworkData?> {
            return arrayOfNulls(size)
        }
    }
}
