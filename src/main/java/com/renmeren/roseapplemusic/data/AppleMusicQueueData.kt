/*
 * Parcelable queue holding a track list, a current position, a play type and a shuffle value. The
 * fields are written as a typed list followed by three ints. The Parcel constructor reads them
 * back in that same order.
 */
package com.renmeren.roseapplemusic.data

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class AppleMusicQueueData() : Parcelable {
    var tracks :  ArrayList<AppleMusicData>? = null
    var currendPosition = 0

    var playType : Int = 16

    var shuffle = 0

    constructor(parcel: Parcel) : this() {
        // createTypedArrayList rebuilds each element through AppleMusicData.CREATOR, and a null
        // list written by writeTypedList comes back as null.
        tracks = parcel.createTypedArrayList(AppleMusicData.CREATOR)
        currendPosition = parcel.readInt()
        playType = parcel.readInt()
        shuffle = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(tracks)
        parcel.writeInt(currendPosition)
        parcel.writeInt(playType)
        parcel.writeInt(shuffle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppleMusicQueueData> {
        override fun createFromParcel(parcel: Parcel): AppleMusicQueueData {
            return AppleMusicQueueData(parcel)
        }

        override fun newArray(size: Int): Array<AppleMusicQueueData?> {
            return arrayOfNulls(size)
        }
    }
}
