/*
 * A parcelable song record: the seven constructor values are fixed, while the three colour strings
 * are optional and set after creation. toMediaMetadataCompat builds what the media session shows,
 * and the parcel constructor reads fields in the exact order writeToParcel writes them, which lets
 * a Song travel inside a Bundle such as the current-track result.
 */
package com.renmeren.roseapplemusic.model

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.MediaMetadataCompat

/**
 * A catalog song as the media session shows it. The colours are the artwork's, as "#rrggbb".
 */
class Song(val id: String, val name: String, val artistName: String, val albumName: String,
           val thumbnailUrl: String, val albumArtUrl: String, val durationMs: Long) : Parcelable {
    var backgroundColorHex: String? = null
    var textColorHex: String? = null
    var textColorAccentHex: String? = null

    /**
     * The six strings are read with !!, so a parcel holding null in any of them throws;
     * writeToParcel never writes null there because those properties are non-null.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readLong()) {
        // The colours come after the duration in the parcel, so they are read here, on the already
        // built object, and may be null.
        backgroundColorHex = parcel.readString()
        textColorHex = parcel.readString()
        textColorAccentHex = parcel.readString()
    }

    fun toMediaMetadataCompat(): MediaMetadataCompat {
        return MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, name)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, thumbnailUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArtUrl)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
                .build()
    }

    /**
     * Keep this order in step with the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(artistName)
        parcel.writeString(albumName)
        parcel.writeString(thumbnailUrl)
        parcel.writeString(albumArtUrl)
        parcel.writeLong(durationMs)
        parcel.writeString(backgroundColorHex)
        parcel.writeString(textColorHex)
        parcel.writeString(textColorAccentHex)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<Song> {
        override fun createFromParcel(parcel: Parcel): Song {
            return Song(parcel)
        }

        override fun newArray(size: Int): Array<Song?> {
            // Every slot starts null for the platform to fill.
            return arrayOfNulls(size)
        }
    }
}
