/*
 * Displays the entries of one shared AppleMusicModeItem as track rows and turns row events into
 * playback or option screens. Holders read the adapter's mItem each time an event fires, so a call
 * to setModeData or clear changes what every existing row acts on. A row tap builds a play list
 * and passes it to Utils.sendTrackPlay. In library mode, the list first goes through
 * AppleMusicCall.getLibrarySongsInfo. The more button writes mItem to a file named by the current
 * time, then opens MusicTrackOptionActivity with the row position and that file name.
 */
package com.renmeren.roseapplemusic.ui.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.ui.activity.MusicTrackOptionActivity
import com.renmeren.roseapplemusic.utils.Utils

/**
 * The context inflates rows, resolves colours, shows toasts and starts MusicTrackOptionActivity,
 * so it must be able to start activities.
 */
open class AppleMusicListItemAdapter(protected open val context: Context, protected open val mRv: RecyclerView?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This item backs every row: songs in most modes, librarys in LIBRARY mode. setModeData
     * replaces it, clear nulls it, and holders dereference it in their listeners and in update.
     */
    var mItem: AppleMusicModeItem? = null
    open var mArr: ArrayList<AppleMusicModeItem> = ArrayList()
    var isSearchMode = false
    var isViewAllMode = false
    val TAG = AppleMusicListItemAdapter::class.java.canonicalName

    var orientation = RecyclerView.VERTICAL
    var mIsRank = false
    /**
     * These are view-type codes. getItemViewType only ever returns TRACK or GRID, and
     * onCreateViewHolder builds the same holder for both.
     */
    val TRACK = 2
    val TRACK_HEADER = 3
    val ALBUM = 4
    val ALBUM_VERTICAL = 5
    val ARTIST = 6
    val ARTIST_RELEATED = 7
    val ARTICLE = 8
    val PLAYLIST = 9
    val GRID = 10

    val MUSIC_VIDEO = 11


    companion object {
        const val horizontal_orientation = 7
        const val search_orientation = 5
        const val grid_orientation = 9
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type is currently rendered with the track row layout
        val view = LayoutInflater.from(context).inflate(R.layout.row_track_item, parent, false)
        return TrackViewHolder(view)
    }

    /**
     * Every subclass row is clickable as a whole. A subclass must assign iv before updateImage
     * runs, because updateImage force-unwraps it.
     */
    abstract inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        protected var iv: ImageView? = null

        init {

            itemView.setOnClickListener { itemClick() }
        }

        abstract fun itemClick()

        fun updateImage(url: String) {
            // apple_def serves as both placeholder and error image, so a slow or failed load still
            // shows default art.
            Glide.with(itemView.context).load(url).apply(RequestOptions.placeholderOf(R.drawable.apple_def).error(R.drawable.apple_def)).into(iv!!)
        }
    }

    open inner class TrackViewHolder(itemView: View) : BaseViewHolder(itemView){

        var rlThumb : RelativeLayout = itemView.findViewById(R.id.rl_thumb)
        var ivThumbDim : ImageView = itemView.findViewById(R.id.iv_thumb_dim)
        var ivAdult : ImageView = itemView.findViewById(R.id.iv_adult)
        var title : TextView = itemView.findViewById(R.id.tv_title)
        var artist : TextView = itemView.findViewById(R.id.tv_artist)
        var trackNm : TextView = itemView.findViewById(R.id.tv_rank)
        var work_header : TextView = itemView.findViewById(R.id.tv_work_header)

        init {

            // Setting iv here gives the inherited updateImage its target.
            iv = itemView.findViewById(R.id.iv_thumbnail)

            // In TRACK, ALBUM_TRACK and LIBRARY modes, mItem.focusPosition follows focus: gaining
            // focus on row 3 stores 3, and losing it stores -1.
            itemView.setOnFocusChangeListener { v, hasFocus ->
                var pos = -1
                if(hasFocus)
                    pos = adapterPosition
                if(mItem!!.modeType == AppleMusicModeItem.TYPE.TRACK || mItem!!.modeType == AppleMusicModeItem.TYPE.ALBUM_TRACK || mItem!!.modeType == AppleMusicModeItem.TYPE.LIBRARY)
                    mItem!!.focusPosition = pos
            }

            itemView.findViewById<RelativeLayout>(R.id.rl_more).setOnClickListener {

                val pos = adapterPosition

                // Library rows are checked first: the position must be inside librarys.data, the
                // entry must have playParams, and it must not be a library music video. Other
                // modes skip these checks.
                if(mItem?.modeType == AppleMusicModeItem.TYPE.LIBRARY){
                    if(mItem?.librarys!=null && mItem?.librarys?.data!=null && mItem?.librarys?.data!!.size > pos && pos >=0){
                        val playParams = mItem?.librarys?.data!![pos].attributes?.playParams
                        if(playParams == null || appleMusicVideoCheck(mItem?.librarys?.data!![pos].type))
                            return@setOnClickListener

                        // The millisecond timestamp serves as a file name that is unique per
                        // press. The activity starts only if writeMusicDataFile reports success,
                        // so it can read mItem back from that file.
                        val fileName = System.currentTimeMillis().toString()
                        Utils.makeFileCheck(fileName)
                        if (Utils.writeMusicDataFile(fileName, mItem))
                        {
                            val intent = Intent(context, MusicTrackOptionActivity::class.java)
                            intent.putExtra(MusicTrackOptionActivity.POSITION, adapterPosition)
                            intent.putExtra(MusicTrackOptionActivity.PATH, fileName)
                            context.startActivity(intent)
                        }
                    }
                }else{
                    val fileName = System.currentTimeMillis().toString()
                    Utils.makeFileCheck(fileName)
                    if (Utils.writeMusicDataFile(fileName, mItem))
                    {
                        val intent = Intent(context, MusicTrackOptionActivity::class.java)
                        intent.putExtra(MusicTrackOptionActivity.POSITION, adapterPosition)
                        intent.putExtra(MusicTrackOptionActivity.PATH, fileName)
                        context.startActivity(intent)
                    }
                }

            }
        }

        /**
         * Returns true and shows a toast when the type equals AppleMusicAPI.LIBRARY_MUSIC_VIDEO.
         * Both callers stop on true, so such entries never play and never open options.
         */
        fun appleMusicVideoCheck(pType : String?) : Boolean{
            var check = false
            if(pType!=null && pType == AppleMusicAPI.LIBRARY_MUSIC_VIDEO){
                check = true
                Utils.showToast(context, R.string.apple_music_video_not_support)
            }
            return check
        }

        override fun itemClick() {

            if(mItem?.modeType == AppleMusicModeItem.TYPE.LIBRARY){

                if(mItem?.librarys!=null && mItem?.librarys?.data!=null && mItem?.librarys?.data!!.size > adapterPosition && adapterPosition >= 0){

                    val playTypeProperty = Utils.getPlayTypeProperty()
                    val pType = Utils.getPlayType(playTypeProperty)

                    val list = ArrayList<AppleMusicData>()

                    if(appleMusicVideoCheck(mItem!!.librarys?.data!![adapterPosition].type))
                        return

                    // Below 17, only the tapped entry is queued. Otherwise, the tapped entry and
                    // everything after it are queued: tapping index 2 of 5 entries gives
                    // subList(2, 5), which holds entries 2, 3 and 4.
                    if(playTypeProperty < 17)
                        list.add(mItem!!.librarys?.data!![adapterPosition])
                    else
                        list.addAll(mItem!!.librarys?.data!!.subList(adapterPosition, mItem!!.librarys?.data!!.size))



                    // Library entries are resolved over the network before playing. onSuccess
                    // plays only when the response data is non-null, and onFail does nothing, so
                    // the tap then has no effect.
                    AppleMusicCall.getLibrarySongsInfo(context, list, object : AppleMusicCall.Companion.OnCallNetworkListener {
                        override fun onSuccess(networkResponse: Any?) {
                            val d = networkResponse as AppleMusicDataResponse
                            if(d.data!=null)
                                Utils.sendTrackPlay(context, d.data!!, pType, -1)
                        }

                        override fun onFail() {
                        }
                    })
                }

            }else{

                // Outside library mode, songs are sent to the player directly, with the same range
                // check and the same rule for one entry versus the tail.
                if(mItem?.songs!=null && mItem?.songs?.data!=null && mItem?.songs?.data!!.size > adapterPosition && adapterPosition >= 0){

                    val playTypeProperty = Utils.getPlayTypeProperty()
                    val pType = Utils.getPlayType(playTypeProperty)

                    val list = ArrayList<AppleMusicData>()
                    if(playTypeProperty < 17)
                        list.add(mItem!!.songs?.data!![adapterPosition])
                    else
                        list.addAll(mItem!!.songs?.data!!.subList(adapterPosition, mItem!!.songs?.data!!.size))

                    Utils.sendTrackPlay(context, list, pType, -1)
                }
            }
        }

        /**
         * Fills the row from the entry's attributes. When attributes is null, the row keeps
         * whatever a previous bind left in it.
         */
        open fun update(item: AppleMusicData){

            val attributes = item.attributes
            if(attributes!=null) {

                title.text = attributes.name
                artist.text = attributes.artistName


                val contentRating = attributes.contentRating
                if(contentRating==null)
                    ivAdult.visibility = View.GONE
                else
                    ivAdult.visibility = if (contentRating == "explicit") View.VISIBLE else View.GONE


                // An entry without playParams is drawn dimmed with the overlay shown. These are
                // the same entries that the library-mode click and more handlers refuse.
                if(attributes.playParams==null){
                    title.setTextColor(context.resources.getColor(R.color.list_dim_color))
                    artist.setTextColor(context.resources.getColor(R.color.list_dim_color))
                    ivThumbDim.visibility = View.VISIBLE
                }else{
                    title.setTextColor(context.resources.getColor(R.color.white))
                    artist.setTextColor(context.resources.getColor(R.color.gold))
                    ivThumbDim.visibility = View.GONE
                }

                // Album-track rows replace the thumbnail with the album's own track number.
                if(mItem?.modeType == AppleMusicModeItem.TYPE.ALBUM_TRACK){

                    rlThumb.visibility = View.GONE
                    trackNm.visibility = View.VISIBLE
                    if(attributes.trackNumber!=null)
                        trackNm.text = attributes.trackNumber?.toString()

                }else{

                    if(mIsRank){
                        rlThumb.visibility = View.VISIBLE
                        trackNm.visibility = View.VISIBLE
                        if(attributes.trackNumber!=null)
                            // Rank mode shows the list position plus one, so position 0 shows "1".
                            // The text is only set when trackNumber is non-null, otherwise the old
                            // text remains.
                            trackNm.text = ("${adapterPosition+1}")
                        updateImage(Utils.getAppleMusicArt(item, 80))
                    }else {
                        rlThumb.visibility = View.VISIBLE
                        trackNm.visibility = View.GONE
                        updateImage(Utils.getAppleMusicArt(item, 80))
                    }
                }
            }
        }
    }

    /**
     * GRID is returned only when mItem is set and its oriention equals grid_orientation; every
     * other case yields TRACK.
     */
    override fun getItemViewType(position: Int): Int {

        var viewType = TRACK

        if(mItem != null){
            if(mItem?.oriention == grid_orientation)
                viewType = GRID

        }
        return viewType
    }

    override fun getItemCount(): Int {
        return 0
    }

    /**
     * The item is dropped and all rows are invalidated, so holders see a null mItem from then on.
     */
    fun clear(){
        mItem = null
        notifyDataSetChanged()
    }

    /**
     * The item is replaced and every row is refreshed, since each holder reads mItem rather than a
     * copy.
     */
    fun setModeData(item: AppleMusicModeItem?){
        mItem = item
        notifyDataSetChanged()
    }

    fun getItem(): AppleMusicModeItem? {
        return mItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }
}
