/*
 * Fills an AppleMusicListItemAdapter with artist rows. In ARTIST mode the row count comes from
 * mItem.artists.data, and each row shows the artist name and art loaded through Glide. Tapping a
 * row opens AppleMusicDetailActivity in ARTIST mode with that artist. isViewAllMode selects either
 * the view-all artist layout or the standard artist layout, and the viewType argument is stored on
 * each holder.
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
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity
import com.renmeren.roseapplemusic.utils.Utils

class AppleMusicArtistListItemAdapter(override val context: Context, override val mRv: RecyclerView?): AppleMusicListItemAdapter(context, mRv) {
    inner class ArtistViewHolder(itemView: View, val viewType: Int) : BaseViewHolder(itemView) {
        var title : TextView = itemView.findViewById(R.id.tv_title)

        init {
            // Assigning iv here is required because update later dereferences it with !!.
            iv = itemView.findViewById(R.id.iv_thumbnail)
        }

        fun update(item: AppleMusicData) {
            // An item without attributes leaves the recycled row showing whatever it showed
            // before.
            val attr = item.attributes ?: return

            title.text = attr.name

            val art = Utils.getAppleMusicArt(item, 640)
            // Glide shows artist_def while the image loads and again if loading fails, and it
            // crops the result to a circle.
            Glide.with(itemView.context).load(art)
                    .apply(RequestOptions.placeholderOf(R.drawable.artist_def).error(R.drawable.artist_def).circleCrop())
                    .into(iv!!)
        }

        override fun itemClick() {
            // open the artist in AppleMusicDetailActivity
            val intent = Intent(context, AppleMusicDetailActivity::class.java)
            val artists = mItem?.artists?.data

            // This guards against a stale adapterPosition (-1, or beyond a list that has shrunk),
            // so the tap does nothing instead of indexing out of range.
            if(artists == null || artists.size <= adapterPosition || adapterPosition < 0) {
                return
            }

            intent.putExtra(AppleMusicDetailActivity.MODE, AppleMusicModeItem.TYPE.ARTIST)
            intent.putExtra(AppleMusicDetailActivity.DATA, artists[adapterPosition])
            context.startActivity(intent)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view-all screen uses its own artist row layout; everything else uses
        // row_artist_item.
        if (isViewAllMode) {
            return ArtistViewHolder(LayoutInflater.from(context).inflate(
                    R.layout.row_view_all_artist_item, parent, false), viewType)
        }

        return ArtistViewHolder(LayoutInflater.from(context).inflate(R.layout.row_artist_item, parent, false), viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ArtistViewHolder) {
            // Rows index artists.data by position, and !! throws if that list is missing.
            holder.update(mItem?.artists?.data?.get(position)!!)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemCount(): Int {
        if(mItem != null) {
            // For example, ARTIST mode with 5 artists yields 5 rows, and null artist data yields
            // 0.
            if(mItem?.modeType === AppleMusicModeItem.TYPE.ARTIST) {
                return mItem?.artists?.data?.size ?: 0
            } else {
                super.getItemCount()
            }
        }
        return 0
    }
}
