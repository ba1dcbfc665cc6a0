/*
 * Parcelable carrier of five nullable fields, so the object can be passed through an Android
 * Parcel. The Parcel constructor must read the fields in exactly the order that writeToParcel
 * writes them. Swapping any two writes would shift every later value into the wrong field.
 */
package com.renmeren.roseapplemusic.data

import android.os.Parcel
import android.os.Parcelable

class AppleMusicPlayParams() : Parcelable {
    var id : String? = null
    var kind : String? = null
    var isLibrary : Boolean? = null
    var reporting : Boolean ? = null
    var catalogId : String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        kind = parcel.readString()
        // readValue gives back null for a null Boolean, and as? yields null instead of throwing if
        // some other type was stored.
        isLibrary = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        reporting = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        catalogId = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(kind)
        parcel.writeValue(isLibrary)
        parcel.writeValue(reporting)
        parcel.writeString(catalogId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppleMusicPlayParams> {
        override fun createFromParcel(parcel: Parcel): AppleMusicPlayParams {
            return AppleMusicPlayParams(parcel)
        }

        override fun newArray(size: Int): Array<AppleMusicPlayParams?> {
            return arrayOfNulls(size)
        }
    }
}
