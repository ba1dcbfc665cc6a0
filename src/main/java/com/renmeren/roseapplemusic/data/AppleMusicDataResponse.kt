/*
 * Holds a page of items with attributes, id, href and a next value, and carries it through a
 * Parcel. The Parcel constructor must read attributes, data, id, href and next in exactly the
 * order writeToParcel writes them.
 */
package com.renmeren.roseapplemusic.data

import android.os.Parcel
import android.os.Parcelable

class AppleMusicDataResponse() : Parcelable{
    var attributes: AppleMusicAttributesData? = null
    var data : ArrayList<AppleMusicData>? = null
    var id: String? = null
    var href : String? = null
    var next : String? = null

    constructor(parcel: Parcel) : this() {
        attributes = parcel.readParcelable(AppleMusicAttributesData::class.java.classLoader)
        // Builds each element with AppleMusicData.CREATOR, so each element drops the same fields
        // AppleMusicData leaves out of its parcel. A null list written by writeTypedList reads
        // back as null.
        data = parcel.createTypedArrayList(AppleMusicData)
        id = parcel.readString()
        href = parcel.readString()
        next = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(attributes, flags)
        parcel.writeTypedList(data)
        parcel.writeString(id)
        parcel.writeString(href)
        parcel.writeString(next)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppleMusicDataResponse> {
        override fun createFromParcel(parcel: Parcel): AppleMusicDataResponse {
            return AppleMusicDataResponse(parcel)
        }

        override fun newArray(size: Int): Array<AppleMusicDataResponse?> {
            return arrayOfNulls(size)
        }
    }


}
