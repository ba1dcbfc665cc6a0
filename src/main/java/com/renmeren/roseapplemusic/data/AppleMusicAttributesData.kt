package com.renmeren.roseapplemusic.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Holds the attributes of an Apple Music item, such as titles, artist, album, track numbers,
 * duration, artwork and play parameters, and parcels the fields that writeToParcel lists.
 */
class AppleMusicAttributesData() : Parcelable {
    var artwork: AppleMusicArtworkData? = null
    var title: String? = null
    var artistName: String? = null
    var albumName: String? = null
    var isSingle: Boolean? = null
    var url: String? = null
    var trackCount: Int? = null
    var isMasteredForItunes: Boolean? = null
    var releaseDate: String? = null
    var name: String? = null
    var description: AppleMusicDescription? = null
    var workName: String? = null
    var curatorName: String? = null
    var genreNames: ArrayList<String>? = null
    var recordLabel: String? = null
    var durationInMillis: Long? = null
    var upc: String? = null
    var copyright: String? = null
    var contentRating: String? = null
    var discNumber: Int? = null
    var trackNumber: Int? = null
    var isCompilation: Boolean? = null
    var playParams: AppleMusicPlayParams? = null
    var isComplete: Boolean? = null

    /**
     * Must read in the same sequence writeToParcel writes; one field out of step shifts every
     * later read onto the wrong value.
     */
    constructor(parcel: Parcel) : this() {
        // The nested artwork and play params are read with their own class loaders, so their
        // CREATORs rebuild them as their declared types.
        artwork = parcel.readParcelable(AppleMusicArtworkData::class.java.classLoader)
        title = parcel.readString()
        artistName = parcel.readString()
        albumName = parcel.readString()
        // Nullable Booleans, Ints and the Long go through writeValue and readValue, so a missing
        // value stays null after the round trip and is not turned into false or 0.
        isSingle = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        url = parcel.readString()
        trackCount = parcel.readValue(Int::class.java.classLoader) as? Int
        isMasteredForItunes = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        releaseDate = parcel.readString()
        name = parcel.readString()
        workName = parcel.readString()
        curatorName = parcel.readString()
        recordLabel = parcel.readString()
        durationInMillis = parcel.readValue(Long::class.java.classLoader) as? Long
        upc = parcel.readString()
        copyright = parcel.readString()
        contentRating = parcel.readString()
        discNumber = parcel.readValue(Int::class.java.classLoader) as? Int
        trackNumber = parcel.readValue(Int::class.java.classLoader) as? Int
        isCompilation = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        playParams = parcel.readParcelable(AppleMusicPlayParams::class.java.classLoader)
    }

    /**
     * The order here fixes the parcel layout for the constructor above; flags are passed on to the
     * nested Parcelables.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(artwork, flags)
        parcel.writeString(title)
        parcel.writeString(artistName)
        parcel.writeString(albumName)
        parcel.writeValue(isSingle)
        parcel.writeString(url)
        parcel.writeValue(trackCount)
        parcel.writeValue(isMasteredForItunes)
        parcel.writeString(releaseDate)
        parcel.writeString(name)
        parcel.writeString(workName)
        parcel.writeString(curatorName)
        parcel.writeString(recordLabel)
        parcel.writeValue(durationInMillis)
        parcel.writeString(upc)
        parcel.writeString(copyright)
        parcel.writeString(contentRating)
        parcel.writeValue(discNumber)
        parcel.writeValue(trackNumber)
        parcel.writeValue(isCompilation)
        parcel.writeParcelable(playParams, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppleMusicAttributesData> {
        override fun createFromParcel(parcel: Parcel): AppleMusicAttributesData {
            return AppleMusicAttributesData(parcel)
        }

        override fun newArray(size: Int): Array<AppleMusicAttributesData?> {
            return arrayOfNulls(size)
        }
    }
}
