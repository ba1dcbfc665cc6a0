/*
 * Parcelable member profile with identity, contact, image and ranking fields, all nullable. The
 * parcel constructor mirrors writeToParcel field for field, and CREATOR rebuilds items through it.
 * Any new field has to be added at the same position in both methods.
 */
package com.renmeren.roseapplemusic.data

import android.os.Parcel
import android.os.Parcelable

class RoseMemberItem() : Parcelable {
    var id: Int? = null
    var name: String? = null
    var email: String? = null
    var password: String? = null
    var profileImage: String? = null
    /**
     * writeStringArray stores the length before the elements, so createStringArray restores both a
     * null array and an empty one.
     */
    var images: Array<String>? = null
    var comment: String? = null
    var rank: Int? = null
    var shareType: String? = null

    constructor(parcel: Parcel) : this() {
        // The boxed Int goes through readValue, so a null id comes back as null, and as? Int
        // yields null for any other type.
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        email = parcel.readString()
        password = parcel.readString()
        profileImage = parcel.readString()
        images = parcel.createStringArray()
        comment = parcel.readString()
        // rank is parcelled like id and keeps the same null handling.
        rank = parcel.readValue(Int::class.java.classLoader) as? Int
        shareType = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(password)
        parcel.writeString(profileImage)
        parcel.writeStringArray(images)
        parcel.writeString(comment)
        parcel.writeValue(rank)
        parcel.writeString(shareType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoseMemberItem> {
        override fun createFromParcel(parcel: Parcel): RoseMemberItem {
            return RoseMemberItem(parcel)
        }

        override fun newArray(size: Int): Array<RoseMemberItem?> {
            return arrayOfNulls(size)
        }
    }
}
