/*
 * Parcelable track that carries only a nullable string id. writeToParcel writes that single
 * string, the parcel constructor reads it back, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.renmeren.roseapplemusic.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Open, so a subclass that adds fields must write and read them in both parcel methods.
 */
open class AppleMusicTrack() : Parcelable {
    var id: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppleMusicTrack> {
        override fun createFromParcel(parcel: Parcel): AppleMusicTrack {
            return AppleMusicTrack(parcel)
        }

        override fun newArray(size: Int): Array<AppleMusicTrack?> {
            return arrayOfNulls(size)
        }
    }


}
