/*
 * Holds one item's id, type, link, attributes and like count, and lets it travel through a Parcel.
 * writeToParcel and the Parcel constructor must agree on the order id, type, href, attributes,
 * favCnt.
 */
package com.renmeren.roseapplemusic.data

import android.os.Parcel
import android.os.Parcelable

class AppleMusicData() : Parcelable {
    var id: String? = null
    var type: String? = null
    var relationships: AppleMusicRelationShipsData? = null

    var views: AppleMusicViesData? = null

    var href: String? = null
    var attributes: AppleMusicAttributesData? = null

    var isWebViewPlay = false

    // 좋아요 수
    var favCnt: Int = 0

    /**
     * Reads fields in the order writeToParcel wrote them. relationships, views and isWebViewPlay
     * are not in the parcel, so a rebuilt copy keeps their defaults.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        type = parcel.readString()
        href = parcel.readString()
        attributes = parcel.readParcelable(AppleMusicAttributesData::class.java.classLoader)
        favCnt = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeString(href)
        parcel.writeParcelable(attributes, flags)
        parcel.writeInt(favCnt)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lets Android rebuild single items and arrays; AppleMusicDataResponse relies on it through
     * createTypedArrayList.
     */
    companion object CREATOR : Parcelable.Creator<AppleMusicData> {
        override fun createFromParcel(parcel: Parcel): AppleMusicData {
            return AppleMusicData(parcel)
        }

        override fun newArray(size: Int): Array<AppleMusicData?> {
            return arrayOfNulls(size)
        }
    }

}
