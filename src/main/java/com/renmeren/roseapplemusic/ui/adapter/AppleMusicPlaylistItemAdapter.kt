/*
 * Binds the playlists of a PLAYLIST mode item as rows showing a title, curator name and artwork,
 * in either a view-all or a group layout. It extends AppleMusicListItemAdapter and reads the
 * shared mItem, isViewAllMode and mIsRank from it. Row count and binding both index mItem's
 * playlists data. Clicking a row opens AppleMusicDetailActivity for the playlist at the holder's
 * current position.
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
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity
import com.renmeren.roseapplemusic.utils.Utils

class AppleMusicPlaylistItemAdapter(override val context: Context, override val mRv: RecyclerView?)
    : AppleMusicListItemAdapter(context, mRv) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Both layouts are bound by the same PlaylistViewHolder, so each must contain tv_title,
        // tv_artist and iv_thumbnail views.
        val view: View = if(isViewAllMode) {
            LayoutInflater.from(context).inflate(R.layout.row_view_all_group_item, parent, false)
        }else {
            LayoutInflater.from(context).inflate(R.layout.row_group_item, parent, false)
        }
        return PlaylistViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is PlaylistViewHolder){
            // The position indexes mItem's playlists data directly, the same list that
            // getItemCount measures.
            val item = mItem?.playlists?.data?.get(position)
            holder.update(item!!)
        }else {
            super.onBindViewHolder(holder, position)
        }

    }

    override fun getItemCount(): Int {
        var count = 0
        // A PLAYLIST mode item yields one row per playlist, and a missing playlist list gives 0;
        // with no item at all the count is 0.
        if(mItem != null) {
            if(mItem?.modeType == TYPE.PLAYLIST) {
                count = mItem?.playlists?.data?.size ?: 0
            } else {
                super.getItemCount()
            }
        }
        return count
    }

    inner class PlaylistViewHolder(itemView: View)
        :AppleMusicListItemAdapter.BaseViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.tv_title)
        var artist: TextView = itemView.findViewById(R.id.tv_artist)

        init {
            // iv is declared in the base holder and is filled here so that update can load artwork
            // into it with iv!!.
            iv = itemView.findViewById(R.id.iv_thumbnail)
        }

        fun update(item: AppleMusicData) {
            val attributes = item.attributes ?: return
            title.text = attributes.name
            artist.text = attributes.curatorName

            // The apple_def drawable is shown while the art loads and again if the load fails.
            Glide.with(itemView.context).load( Utils.getAppleMusicArt(item, 320))
                .apply(RequestOptions.placeholderOf(R.drawable.apple_def).error(R.drawable.apple_def))
                .into(iv!!)
        }

        override fun itemClick() {
            val data = mItem?.playlists?.data ?: return
            // adapterPosition is -1 while the holder is detached or its position is pending. The
            // list may also have shrunk since binding, so both checks guard data[pos].
            val pos = this.adapterPosition
            if(pos < 0)return
            if (!(data.size > pos)) return

            // The detail screen receives the PLAYLIST mode, the clicked playlist and the adapter's
            // rank flag as extras.
            val intent = Intent(context, AppleMusicDetailActivity::class.java)
            intent.putExtra(AppleMusicDetailActivity.MODE, TYPE.PLAYLIST)
            intent.putExtra(AppleMusicDetailActivity.DATA, data[pos])
            intent.putExtra(AppleMusicDetailActivity.IS_RANK, mIsRank)
            context.startActivity(intent)
        }
    }
}
