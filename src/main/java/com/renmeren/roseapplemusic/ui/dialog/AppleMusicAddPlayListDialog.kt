/*
 * Shows the user's library playlists in a list so one can be picked, and lets a new playlist be
 * created instead. onCreate builds the list and starts the first load through getData, which
 * fetches a page of "playlists" at the offset that getOffset reads from the stored next-page link.
 * Tapping a row, or creating a playlist through a CreateNewPlayListDialog, hands the chosen
 * AppleMusicData to the listener. Both requests share getDataObservable, and each disposes the
 * previous subscription first, so only the latest request's callbacks run.
 */
package com.renmeren.roseapplemusic.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.data.AppleMusicAttributesData
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicPlayListData
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicAddPlayListAdapter
import com.renmeren.roseapplemusic.ui.view.BaseDialog
import com.renmeren.roseapplemusic.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AppleMusicAddPlayListDialog(context: Context)
    : BaseDialog(context, R.style.CustomDialogTheme), View.OnClickListener {
    /*****************************************************************
     * 
     * private variables
     * 
     ***************************************************************/
    private var mAdapter: AppleMusicAddPlayListAdapter? = null
    private var mRv: RecyclerView? = null
    private var getDataObservable: Disposable? = null
    /**
     * Next-page link from the last list response; null means there is nothing further to load,
     * which getData checks for non-refresh calls.
     */
    private var mNext: String? = null
    private var mNetworkRequesting: Boolean = false

    protected var mPbLoading: ProgressBar? = null

    /*****************************************************************
     * 
     * interfaces
     * 
     ****************************************************************/
    interface onAddPlayListListener{
        fun onAddPlayList(item: AppleMusicData?)
    }
    var listener: onAddPlayListListener? = null
    
    /*****************************************************************
     * 
     * override method
     * 
     ****************************************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_playlist)

        // This local name shadows the listener property, which is why the callback below reaches
        // the property through this@AppleMusicAddPlayListDialog.
        val listener = object : AppleMusicAddPlayListAdapter.onClickListener{
            override fun onClick(position: Int, item: AppleMusicData) {
                // The property must already be set when a row is tapped, because of the !!; the
                // dialog closes right after passing the item on.
                this@AppleMusicAddPlayListDialog.listener!!.onAddPlayList(item)
                dismiss()
            }
        }

        mAdapter = AppleMusicAddPlayListAdapter(mContext, listener)
        mRv = findViewById(R.id.rv_list)
        mRv?.apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = mAdapter
        }

        mPbLoading = findViewById(R.id.pb_loading)

        findViewById<TextView>(R.id.tv_title).text = mContext.getString(R.string.button_playlist_add)
        findViewById<View>(R.id.iv_popup_close).setOnClickListener(this)
        findViewById<View>(R.id.tv_cancel).setOnClickListener(this)
        findViewById<View>(R.id.tv_create_playlist).setOnClickListener(this)

        // The first load is a refresh: mNext is still null, so getOffset returns 0 and the request
        // starts at the first page.
        getData(true)
    }

    fun setAddPlayListListener(listener: onAddPlayListListener?) {
        this.listener = listener
    }

    /*****************************************************************
     * 
     * methods
     * 
     ****************************************************************/
    override fun onClick(view: View) {
        when(view.id){
            R.id.iv_popup_close, R.id.tv_cancel -> {
                dismiss()
            }
            R.id.tv_create_playlist -> {
                val title = mContext.resources.getString(R.string.create_new_playlist)
                // This dialog stays open behind the new one; the new dialog only hands back the
                // typed title, and createPlaylist here does the request and closes this dialog
                // when it finishes.
                CreateNewPlayListDialog(mContext, title).apply {
                    setListener(object : CreateNewPlayListDialog.onFinishListener{
                        override fun onWorkFinish(title: String, description: String) {
                            createPlaylist(title)
                        }
                    })
                }.show()
            }
        }
    }

    /*****************************************************************
     * 
     * private methods
     * 
     ****************************************************************/
    private fun getData( isRefresh: Boolean){
        // A refresh always loads, while paging stops once the server gave no next link.
        if(!isRefresh && mNext == null) return

        // Dropping the earlier subscription keeps a late response from overwriting the list or the
        // progress state set by this request.
        getDataObservable?.dispose()

        val rx = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)

        val headMap = Utils.getAppleMusicHeaderMap(true)

        mNetworkRequesting = true
        mPbLoading!!.visibility = View.VISIBLE
        // The offset comes from mNext, so it follows whatever page the last response pointed to.
        val dataResponseObservable = rx.requestLibraryInfo(headMap, "playlists", getOffset())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        // On success the adapter's data is replaced by this page; on either outcome the spinner is
        // hidden and the in-flight flag cleared.
        getDataObservable = Utils.httpCodeSubscribe(dataResponseObservable, mContext, { result: AppleMusicDataResponse ->
            mNext = result.next
            mAdapter!!.setData(result.data)
            mAdapter!!.setBeforeSelectPosition(0)
            mPbLoading?.visibility = View.GONE
            mNetworkRequesting = false
        }, { _: Throwable ->
            mPbLoading?.visibility = View.GONE
            mNetworkRequesting = false
        })
    }

    // Reads the "offset" query parameter of the next-page URL
    private fun getOffset(): Int {
        // Example: mNext "/v1/me/library/playlists?offset=25" splits into path and "offset=25",
        // giving 25; with mNext null the default "0" gives 0.
        var offset = "0"
        with(mNext){
            if (this != null){
                val bfQue = substring(0, this.indexOf("?"))
                val afQue = substring(bfQue.length + 1)

                val paras = afQue.split("&")

                for (i: String in paras){
                    // Any parameter whose text contains "offset" matches, and a later match
                    // replaces an earlier one.
                    if (i.contains("offset")) {
                        offset = i.substring(i.indexOf("=") + 1)
                    }
                }
            }
        }
        return Integer.parseInt(offset)
    }

    private fun createPlaylist(title: String) {
        val rx = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)

        val headMap = Utils.getAppleMusicHeaderMap(true)

        mNetworkRequesting = true
        mPbLoading!!.visibility = View.VISIBLE

        val attr = AppleMusicAttributesData()
        attr.name = title

        val data = AppleMusicData()
        data.attributes = attr
        // Creating a playlist cancels any list load still running, so its result cannot touch the
        // adapter after this request starts.
        getDataObservable?.dispose()
        val observeable = rx.requestCreatePlaylist(headMap, data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        getDataObservable = Utils.httpCodeSubscribe(observeable, mContext, { result: AppleMusicPlayListData ->
            val list = result.data
            // Only the first returned playlist is passed on; an empty or null list gives no toast
            // and no callback, yet the dialog still closes.
            if(list != null && list.size > 0) {
                Utils.showToast(mContext, R.string.sucess_playlist_create)
                listener?.onAddPlayList(list[0])
            }
            mPbLoading?.visibility = View.GONE
            mNetworkRequesting = false
            // This dialog is dismissed after both success and error, so the picker is never left
            // open once a create was attempted.
            dismiss()
        }, { error: Throwable ->
            mPbLoading?.visibility = View.GONE
            mNetworkRequesting = false
            dismiss()
        })
    }
}
