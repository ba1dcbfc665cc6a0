/*
 * Fills an AppleMusicListItemAdapter with album rows. In ALBUM mode the row count comes from
 * mItem.albums.data, and each row shows the album name, its artist and art requested at size 320.
 * Tapping a row opens AppleMusicDetailActivity in ALBUM mode with that album. isViewAllMode
 * chooses between the view-all layout and the group layout when rows are created.
 */
package com.renmeren.roseapplemusic.ui.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity
import com.renmeren.roseapplemusic.utils.Utils

class AppleMusicAlbumListItemAdapter(override val context: Context, override val mRv: RecyclerView?): AppleMusicListItemAdapter(context, mRv) {
    /**
     * Points the inherited iv at this row's thumbnail so that updateImage has a view to work with.
     */
    open inner class AlbumViewHolder(itemView: View): BaseViewHolder(itemView) {
        var title : TextView = itemView.findViewById(R.id.tv_title)
        var artist : TextView = itemView.findViewById(R.id.tv_artist)

        init {
            iv = itemView.findViewById(R.id.iv_thumbnail)
        }

        fun update(item: AppleMusicData) {
            // An item without attributes leaves the row's views untouched.
            val attr = item.attributes ?: return

            title.text = attr.name
            artist.text = attr.artistName

            updateImage(Utils.getAppleMusicArt(item, 320))
        }

        override fun itemClick() {
            // open the album in AppleMusicDetailActivity
            val intent = Intent(context, AppleMusicDetailActivity::class.java)
            val albums = mItem?.albums?.data

            // adapterPosition can be -1 while a layout is pending, or past the end if the list has
            // shrunk; in either case the tap is ignored.
            if(albums == null || albums.size <= adapterPosition || adapterPosition < 0) {
                return
            }

            intent.putExtra(AppleMusicDetailActivity.MODE, AppleMusicModeItem.TYPE.ALBUM)
            intent.putExtra(AppleMusicDetailActivity.DATA, albums[adapterPosition])
            context.startActivity(intent)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (isViewAllMode) {
            return AlbumViewHolder(LayoutInflater.from(context).inflate(R.layout.row_view_all_group_item, parent, false))
        }

        return AlbumViewHolder(LayoutInflater.from(context).inflate(R.layout.row_group_item, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AlbumViewHolder) {
            // position indexes albums.data directly, and !! throws if that list is absent.
            holder.update(mItem?.albums?.data?.get(position)!!)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemCount(): Int {
        if(mItem != null) {
            // For example, ALBUM mode with 12 albums gives 12 rows; other modes take the parent's
            // count, and a null mItem gives 0.
            if(mItem?.modeType === AppleMusicModeItem.TYPE.ALBUM) {
                return mItem?.albums?.data?.size ?: 0
            } else {
                return super.getItemCount()
            }
        }
        return 0
    }
}
