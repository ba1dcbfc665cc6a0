/*
 * Shows a two-option popup list, go to album or go to artist, for one track and opens the chosen
 * detail screen. init wires up the list and buttons and calls getData, which fetches song info for
 * the "track_id" extra. Whether that call succeeds, fails or is skipped, it ends in setOptMenuStr,
 * which hides the spinner and fills in the options. The selected row index lives in the activity's
 * mIndex; row clicks in the inner adapter write it, and getMenuIdx reads it when apply is pressed.
 * Apply opens AppleMusicDetailActivity with the first related album or artist when track data was
 * loaded, and every button finishes the activity.
 */
package com.renmeren.roseapplemusic.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseActivity
import com.renmeren.roseapplemusic.common.FastScrollRecyclerView
import com.renmeren.roseapplemusic.common.SelectPopupItem
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.network.AppleMusicCall

class TrackInfoActivity: BaseActivity(), View.OnClickListener {
    companion object {
        /**
         * Menu ids carried in SelectPopupItem.menuIndex and matched in onClick; they are not row
         * positions.
         */
        const val GO_TO_ALBUM = 0x0a
        const val GO_TO_ARTIST = 0x0b
    }

    private var mTrackId: String? = null
    /**
     * Stays null if the id is missing, the call fails or the response holds no data, and in those
     * cases apply just closes the screen.
     */
    private var mTrackData: AppleMusicData? = null

    private var mPbLoading: ProgressBar? = null

    private var mRvList: RecyclerView? = null
    private var mAdapter: MusicSelectAdapter? = null
    /**
     * Selected row position shared with the inner adapter; -1 means nothing is chosen.
     */
    private var mIndex = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listview_select)
        mTrackId = intent?.getStringExtra("track_id")
    }

    override fun init() {
        val tvTitle: TextView = findViewById(R.id.tv_title)
        tvTitle.text = mContext.getString(R.string.tracks)

        mPbLoading = findViewById(R.id.pb_loading)

        initList()
        getData()

        val tvApplyBtn: TextView = findViewById(R.id.tv_apply_btn)
        tvApplyBtn.setOnClickListener(this)
        val tvCancelBtn: TextView = findViewById(R.id.tv_cancel_btn)
        tvCancelBtn.setOnClickListener(this)

        val ivPopupClose: ImageView = findViewById(R.id.iv_popup_close)
        ivPopupClose.setOnClickListener(this)
    }

    private fun initList() {
        mRvList = findViewById(R.id.rv_select_content_list)
        (mRvList as FastScrollRecyclerView).setFlingScrollMove(false)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mRvList?.layoutManager = layoutManager
        mAdapter = MusicSelectAdapter(mContext)
        mRvList?.adapter = mAdapter
    }

    private fun getData() {
        // The spinner stays visible until setOptMenuStr runs from one of the three outcomes below.
        mPbLoading?.visibility = View.VISIBLE
        if(mTrackId != null) {
            AppleMusicCall.getSongInfo(mContext, mTrackId!!, object : AppleMusicCall.Companion.OnCallNetworkListener{
                override fun onSuccess(networkResponse: Any?) {
                    val dataResponse = networkResponse as AppleMusicDataResponse
                    val resArr = dataResponse.data
                    if (resArr != null) {
                        // Only the first returned item is kept as the track.
                        if (resArr.isNotEmpty()) {
                            mTrackData = resArr[0]
                        }
                    }
                    setOptMenuStr()
                }

                override fun onFail() {
                    setOptMenuStr()
                }

            })
        } else {
            setOptMenuStr()
        }
    }

    private fun setOptMenuStr() {
        mPbLoading?.visibility = View.GONE
        // Options are listed whether or not the track loaded, so the user can still pick one even
        // when apply will only close.
        val arr: ArrayList<SelectPopupItem> = ArrayList()
        arr.add(SelectPopupItem(mContext.getString(R.string.go_to_album), GO_TO_ALBUM))
        arr.add(SelectPopupItem(mContext.getString(R.string.go_to_artist), GO_TO_ARTIST))
        mAdapter?.setData(arr)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.tv_apply_btn -> {
                // Without loaded data, apply skips navigation and only finishes.
                if (mTrackData != null) {
                    val curMenu = mAdapter?.getMenuIdx()
                    // curMenu is -1 when no row is selected, so it matches neither branch.
                    when(curMenu) {
                        GO_TO_ALBUM -> {
                            val relationships = mTrackData?.relationships
                            if(relationships != null) {
                                val albums = relationships.albums
                                if(albums != null) {
                                    val data = albums.data
                                    if (data != null && data.size > 0) {
                                        val intent = Intent(mContext, AppleMusicDetailActivity::class.java)
                                        intent.putExtra(AppleMusicDetailActivity.MODE,
                                            AppleMusicModeItem.TYPE.ALBUM)
                                        // Only the first related album is passed on; an empty or
                                        // missing list opens nothing.
                                        intent.putExtra(AppleMusicDetailActivity.DATA, data[0])
                                        mContext.startActivity(intent)
                                    }
                                }
                            }
                        }
                        GO_TO_ARTIST-> {
                            val relationships = mTrackData?.relationships
                            if(relationships != null) {
                                val artists = relationships.artists
                                if(artists != null) {
                                    val data = artists.data
                                    if (data != null && data.size > 0) {
                                        val intent = Intent(mContext, AppleMusicDetailActivity::class.java)
                                        intent.putExtra(AppleMusicDetailActivity.MODE,
                                            AppleMusicModeItem.TYPE.ARTIST)
                                        // The same first-item rule applies to artists.
                                        intent.putExtra(AppleMusicDetailActivity.DATA, data[0])
                                        mContext.startActivity(intent)
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs after any navigation, so the popup closes whether or not a detail screen
                // was started.
                finish()
            }
            R.id.tv_cancel_btn, R.id.iv_popup_close -> {
                finish()
            }
        }
    }
    /**
     * Declared inner so it reads and writes the activity's mIndex; selection state is not stored
     * per item.
     */
    inner class MusicSelectAdapter(private val mContext: Context): RecyclerView.Adapter<MusicSelectAdapter.ViewHolder>() {
        private var mArr: ArrayList<SelectPopupItem>? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_select_listview_item, parent, false)
            return ViewHolder(view)
        }

        fun setData(pList: ArrayList<SelectPopupItem>) {
            mArr = pList
            notifyDataSetChanged()
        }

        /**
         * Maps the selected position to its menu id. With the two options set and mIndex 1, it
         * returns GO_TO_ARTIST (0x0b); no selection or a position past the list gives -1.
         */
        fun getMenuIdx(): Int {
            var curIdx = -1
            if(mIndex != -1) {
                if((mArr?.size ?: 0) > mIndex) {
                    curIdx = mArr!![mIndex].menuIndex
                }
            }
            return curIdx
        }

        override fun getItemCount(): Int {
            // Returns 0 until setData is called, so the non-null assertion in onBindViewHolder
            // only runs after the list exists.
            return mArr?.size ?: 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = mArr!![position]
            // Selection is drawn from mIndex at bind time: the selected row is highlighted, marked
            // and given focus, and the others are reset to white.
            if (mIndex == position) {
                holder.tvTitle.setTextColor(mContext.resources.getColor(R.color.main_color))
                holder.ivSelect.isSelected = true
                holder.itemView.requestFocus()
            } else {
                holder.tvTitle.setTextColor(Color.WHITE)
                holder.ivSelect.isSelected = false
            }
            holder.tvTitle.text = item.title
        }

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            var ivSelect: ImageView = itemView.findViewById(R.id.iv_select)
            var tvTitle: TextView = itemView.findViewById(R.id.tv_title)

            init {
                itemView.setOnClickListener {
                    // adapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is
                    // pending, which leaves nothing selected; the full refresh redraws both the
                    // old and new selection.
                    mIndex = adapterPosition
                    notifyDataSetChanged()
                }
            }
        }
    }
}
