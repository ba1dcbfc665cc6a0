/*
 * Parcelable member track entry made of an int trackId plus four nullable strings, written and
 * read back in the same fixed order.
 */
package com.renmeren.roseapplemusic.data

import android.os.Parcel
import android.os.Parcelable

class RoseMemberDataItem() : Parcelable {
    /**
     * A primitive Int, so it defaults to 0 and is parcelled with writeInt/readInt without a null
     * marker.
     */
    var trackId: Int = 0
    var clientKey: String? = null
    var macAddress: String? = null
    var playUrl: String? = null
    var youtubeUrl: String? = null

    /**
     * The reads must follow writeToParcel's order exactly; swapping two readString calls would
     * silently exchange those string fields.
     */
    constructor(parcel: Parcel) : this() {
        trackId = parcel.readInt()
        clientKey = parcel.readString()
        macAddress = parcel.readString()
        playUrl = parcel.readString()
        youtubeUrl = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(trackId)
        parcel.writeString(clientKey)
        parcel.writeString(macAddress)
        parcel.writeString(playUrl)
        parcel.writeString(youtubeUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoseMemberDataItem> {
        override fun createFromParcel(parcel: Parcel): RoseMemberDataItem {
            return RoseMemberDataItem(parcel)
        }

        override fun newArray(size: Int): Array<RoseMemberDataItem?> {
            return arrayOfNulls(size)
        }
    }
}
