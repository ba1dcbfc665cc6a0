/*
 * Shows library entries from the item's librarys data, choosing a row layout for each entry type
 * and opening the detail screen when a row is tapped. getItemViewType maps each entry's type
 * string to a view type, and onCreateViewHolder inflates the matching layout and holder.
 * onBindViewHolder then passes the entry at that position to the holder's update. The row count
 * comes from librarys.data only in LIBRARY mode, and the holders share the base adapter's mItem,
 * context and inherited iv image view.
 */
package com.renmeren.roseapplemusic.ui.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicModeItem.TYPE
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity
import com.renmeren.roseapplemusic.utils.Utils

class AppleMusicLibraryItemAdapter(context: Context, mRv: RecyclerView?) : AppleMusicListItemAdapter(context, mRv) {

    override val context: Context = context
    override val mRv: RecyclerView? = mRv

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Songs and music videos share the track row and artists get the artist row; every other
        // view type falls to the group row used for playlists and albums.
        if (viewType == TRACK || viewType == MUSIC_VIDEO) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.row_track_item, parent, false)
            return TrackViewHolder(view)
        } else if (viewType == ARTIST) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.row_view_all_artist_item, parent, false)
            return LibraryArtistViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(context).inflate(R.layout.row_view_all_group_item, parent, false)
            return LibraryViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch binds the entry at position, which must exist in librarys.data because the
        // !! throws on a null list or entry; holders that match no branch go to the base class.
        if (holder is LibraryViewHolder) {
            holder.update(mItem?.librarys?.data?.get(position)!!)
        } else if (holder is LibraryArtistViewHolder) {
            holder.update(mItem?.librarys?.data?.get(position)!!)
        } else if (holder is TrackViewHolder) {
            holder.update(mItem?.librarys?.data?.get(position)!!)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemCount(): Int {
        // Only LIBRARY mode yields rows; the super count is not used
        var count = 0
        if (mItem != null) {
            if (mItem?.modeType == TYPE.LIBRARY) {
                count = mItem?.librarys?.data?.size ?: 0
            } else {
                super.getItemCount()
            }
        }
        return count
    }

    override fun getItemViewType(position: Int): Int {
        // Maps the API's library type to a view type. For example, an entry typed LIBRARY_ARTISTS
        // gives ARTIST and so gets a LibraryArtistViewHolder. A null list, a null entry, a null
        // type or an unlisted type all return 0.
        mItem?.librarys?.data?.get(position)?.let {
            it.type?.let { type ->
                return when (type) {
                    AppleMusicAPI.LIBRARY_SONGS -> TRACK
                    AppleMusicAPI.LIBRARY_ARTISTS -> ARTIST
                    AppleMusicAPI.LIBRARY_MUSIC_VIDEO -> MUSIC_VIDEO
                    else -> 0
                }
            }
            return 0
        }
        return 0
    }

    inner class LibraryViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.tv_title)
        var artist: TextView = itemView.findViewById(R.id.tv_artist)

        override fun itemClick() {
            mItem?.librarys?.data?.let {
                // Guards against -1 from adapterPosition while the holder is unbound, and against
                // a list that no longer reaches that position.
                if (it.size > adapterPosition && adapterPosition >= 0) {
                    // Playlists and albums both open the detail screen in LIBRARY mode with the
                    // tapped entry as DATA; other types ignore the tap.
                    if (it[adapterPosition].type == AppleMusicAPI.LIBRARY_PLAYLISTS) {
                        val intent = Intent(context, AppleMusicDetailActivity::class.java).apply {
                            putExtra(AppleMusicDetailActivity.MODE, TYPE.LIBRARY)
                            putExtra(AppleMusicDetailActivity.DATA, it[adapterPosition])
                        }
                        context.startActivity(intent)
                    } else if (it[adapterPosition].type == AppleMusicAPI.LIBRARY_ALBUMS) {
                        val intent = Intent(context, AppleMusicDetailActivity::class.java).apply {
                            putExtra(AppleMusicDetailActivity.MODE, TYPE.LIBRARY)
                            putExtra(AppleMusicDetailActivity.DATA, it[adapterPosition])
                        }
                        context.startActivity(intent)
                    }
                }
            }
        }

        init {
            iv = itemView.findViewById(R.id.iv_thumbnail)
        }

        fun update(item: AppleMusicData) {
            item.attributes?.let {
                // The name is always set when attributes exist, but the subtitle is set only for
                // playlists (curator) and albums (artist).
                title.text = it.name

                when(item.type) {
                    AppleMusicAPI.LIBRARY_PLAYLISTS -> {
                        artist.text = it.curatorName
                    }
                    AppleMusicAPI.LIBRARY_ALBUMS -> {
                        artist.text = it.artistName
                    }
                }

                // apple_def shows while the art loads and also when the request fails.
                Glide.with(itemView.context)
                    .load(Utils.getAppleMusicArt(item, 320))
                    .apply(
                        RequestOptions.placeholderOf(R.drawable.apple_def)
                            .error(R.drawable.apple_def)
                    )
                    .into(iv!!)
            }
        }
    }

    inner class LibraryArtistViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.tv_title)

        override fun itemClick() {
            mItem?.librarys?.data?.let {
                // Every artist row opens the detail screen in LIBRARY_ARTIST mode without a type
                // check, passing the tapped entry as DATA.
                if (it.size > adapterPosition && adapterPosition >= 0) {

                    val intent = Intent(context, AppleMusicDetailActivity::class.java).apply {
                        putExtra(AppleMusicDetailActivity.MODE, TYPE.LIBRARY_ARTIST)
                        putExtra(AppleMusicDetailActivity.DATA, it[adapterPosition])
                    }
                    context.startActivity(intent)

                }
            }
        }

        init {
            // Sets the inherited iv, which update dereferences with !!.
            iv = itemView.findViewById(R.id.iv_thumbnail)
        }

        fun update(item: AppleMusicData) {
            item.attributes?.let {
                title.text = it.name

                // Unlike the other rows, this loads attributes.url directly instead of going
                // through Utils.getAppleMusicArt. The image is cropped to a circle, with
                // artist_def as the placeholder and error image.
                Glide.with(itemView.context)
                    .load(it.url ?: "")
                    .apply(
                        RequestOptions.placeholderOf(R.drawable.artist_def)
                            .error(R.drawable.artist_def)
                            .circleCrop()
                    )
                    .into(iv!!)
            }
        }
    }
}
