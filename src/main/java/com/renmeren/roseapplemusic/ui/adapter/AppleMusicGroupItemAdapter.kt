/*
 * Lists playlist and album entries from the item's contents data as rows with a title, a subtitle
 * and artwork, and opens the detail screen when a row is tapped. It reuses the base list adapter's
 * mItem and BaseViewHolder. getItemCount sizes the list from contents.data only in CONTENTS mode,
 * and every row is created as a GroupViewHolder. onBindViewHolder and the click handler both index
 * that same list by adapter position.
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
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicModeItem.TYPE
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity
import com.renmeren.roseapplemusic.utils.Utils

class AppleMusicGroupItemAdapter(context: Context, mRv: RecyclerView?) : AppleMusicListItemAdapter(context, mRv) {
    /**
     * Both constructor values are re-exposed as overrides of the base class's properties, and the
     * inner holder reads context from here to inflate rows and start activities.
     */
    override val context: Context = context
    override val mRv: RecyclerView? = mRv
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.row_view_all_group_item, parent, false)
        return GroupViewHolder(view)
    }

    /**
     * The else branch serves holders not created here, since onCreateViewHolder only builds
     * GroupViewHolder. Position must index an existing entry in contents.data, because the !!
     * throws when the list or the entry is null.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GroupViewHolder) {
            holder.update(mItem?.contents?.data?.get(position)!!)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemCount(): Int {
        // Only CONTENTS mode yields rows; the super count is not used
        var count = 0
        if (mItem != null) {
            if (mItem?.modeType == TYPE.CONTENTS) {
                count = mItem?.contents?.data?.size ?: 0
            } else {
                super.getItemCount()
            }
        }
        return count
    }

    inner class GroupViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.tv_title)
        var artist: TextView = itemView.findViewById(R.id.tv_artist)

        override fun itemClick() {
            mItem?.contents?.data?.let {
                // adapterPosition is -1 while the holder has no bound position, so both bounds are
                // checked before indexing; with a list of size 3, only positions 0 to 2 pass.
                if (adapterPosition >= 0 && it.size > adapterPosition) {
                    // A playlist opens the detail screen in PLAYLIST mode and an album in ALBUM
                    // mode, each passing the tapped entry as DATA; any other type ignores the tap.
                    if (it[adapterPosition].type == "playlists") {
                        val intent = Intent(context, AppleMusicDetailActivity::class.java).apply {
                            putExtra(AppleMusicDetailActivity.MODE, TYPE.PLAYLIST)
                            putExtra(AppleMusicDetailActivity.DATA, it[adapterPosition])
                        }
                        context.startActivity(intent)
                    } else if (it[adapterPosition].type == "albums") {
                        val intent = Intent(context, AppleMusicDetailActivity::class.java).apply {
                            putExtra(AppleMusicDetailActivity.MODE, TYPE.ALBUM)
                            putExtra(AppleMusicDetailActivity.DATA, it[adapterPosition])
                        }
                        context.startActivity(intent)
                    }
                }
            }
        }

        init {
            // iv is inherited from BaseViewHolder and must be set here before update calls
            // into(iv!!).
            iv = itemView.findViewById(R.id.iv_thumbnail)
        }

        fun update(item: AppleMusicData) {
            // With null attributes nothing is bound. The subtitle is the curator for playlists and
            // the artist for albums, and other types leave both texts unchanged while still
            // loading art.
            item.attributes?.let {
                when(item.type) {
                    "playlists" -> {
                        title.text = it.name
                        artist.text = it.curatorName
                    }
                    "albums" -> {
                        title.text = it.name
                        artist.text = it.artistName
                    }
                }

                Glide.with(itemView.context)
                    .load(Utils.getAppleMusicArt(item, 320))
                    .into(iv!!)
            }
        }
    }
}
