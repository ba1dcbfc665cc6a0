/*
 * Wraps Apple Music catalog and library requests as RxJava calls that run on the IO scheduler and
 * deliver results on the Android main thread. Each method builds a client with
 * AppleMusicServiceGenerator, takes a header map from Utils, adds the storefront saved in
 * SharedPrefManager where the request needs one, and hands the observable to
 * Utils.httpCodeSubscribe with success and failure lambdas. Every method except getMultiArtistInfo
 * keeps its Disposable in a companion slot and disposes the previous one first, so these slots are
 * shared by every caller in the process. Results return through OnCallNetworkListener as untyped
 * values, except getAllGenre, which writes a genre map into SharedPrefManager instead.
 */
package com.renmeren.roseapplemusic.network

import android.content.Context
import android.view.View
import android.widget.ProgressBar

import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicPlayListData
import com.renmeren.roseapplemusic.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap

/**
 * All state and methods sit in the companion object, so callers use the class name and never need
 * an instance.
 */
class AppleMusicCall {

    companion object {

        // Each kind of request has its own slot, so a newer call cancels only an older call of the
        // same kind, never another screen's pending request.
        private var getSongObservable : Disposable? = null
        private var getLibrarySongsObservable : Disposable? = null
        private var getStorefrontObservable : Disposable? = null
        private var getAllGenreObservable : Disposable? = null
        private var addToFavoriteObservable : Disposable? = null
        private var addTrackToPlayListObservable : Disposable? = null
        private var getPlaySongObservable : Disposable? = null
        /**
         * Looks up one song by the item's id in the saved storefront; a null listener still sends
         * the request but drops the outcome.
         */
        fun getPlaySongInfo(pContext: Context, pItem: AppleMusicData, pListener: OnCallNetworkListener?){
            val APIInterface = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
            // getAllGenre is the only method here that passes false to this header builder.
            val header = Utils.getAppleMusicHeaderMap(true)
            val callObservable = APIInterface.requestMultiSongInfo(header, SharedPrefManager.getStorefront(), pItem.id.toString())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

            // Playback lookups have their own slot, so a newer one cancels only an older playback
            // lookup.
            if(getPlaySongObservable != null){
                getPlaySongObservable!!.dispose()
            }
            getPlaySongObservable = Utils.httpCodeSubscribe(callObservable, pContext,
                {
                    pListener?.onSuccess(it)
                }, {
                    pListener?.onFail()
                })
        }

        /**
         * Uses the same multi-song request as getLibrarySongsInfo, which sends comma-joined ids,
         * so pId may carry several ids in that form.
         */
        fun getSongInfo(pContext: Context, pId: String, pListener: OnCallNetworkListener?){
            val APIInterface = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
            val header = Utils.getAppleMusicHeaderMap(true)
            val callObservable = APIInterface.requestMultiSongInfo(header, SharedPrefManager.getStorefront(), pId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

            // Disposing the older subscription stops its callbacks, so an earlier listener is not
            // called after a newer request starts.
            if(getSongObservable != null){
                getSongObservable!!.dispose()
            }
            getSongObservable = Utils.httpCodeSubscribe(callObservable, pContext,
                {
                    pListener?.onSuccess(it)
                }, {
                    pListener?.onFail()
                })
        }

        /**
         * Turns library items into catalog ids and fetches their catalog records in one request;
         * items with no attributes or no playParams.catalogId are skipped by the continue
         * statements.
         */
        fun getLibrarySongsInfo(pContext: Context, pArr: ArrayList<AppleMusicData>, pListener: OnCallNetworkListener?){
            val APIInterface = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
            val header = Utils.getAppleMusicHeaderMap(true)
            var catalogIds = ""
            for(item: AppleMusicData in pArr){
                val itemAttributes = item.attributes ?: continue
                val catalogId: String = itemAttributes.playParams?.catalogId ?: continue

                // Example: catalog ids "a" and "b" build "a,b," here, and the trim below leaves
                // "a,b".
                catalogIds = "$catalogIds$catalogId,"
            }
            // The guard matters because substring(0, -1) on an empty string would throw; if every
            // item was skipped, the request goes out with an empty id string.
            if(catalogIds.isNotEmpty()){
                catalogIds = catalogIds.substring(0, catalogIds.length - 1)
            }

            val callObservable = APIInterface.requestMultiSongInfo(header, SharedPrefManager.getStorefront(), catalogIds)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

            if(getLibrarySongsObservable != null){
                getLibrarySongsObservable!!.dispose()
            }
            getLibrarySongsObservable = Utils.httpCodeSubscribe(callObservable, pContext,
                {
                    pListener?.onSuccess(it)
                }, {
                    pListener?.onFail()
                })
        }

        /**
         * Joins the ids of the item's related artists; a null item or any missing link in the
         * chain leaves ids empty.
         */
        fun getMultiArtistInfo(pContext: Context, pItem: AppleMusicData?, pListener: OnCallNetworkListener?){
            val APIInterface = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
            val header = Utils.getAppleMusicHeaderMap(true)
            var ids        = ""
            pItem?.relationships?.artists?.data?.let {
                for(item: AppleMusicData in it){
                    ids = "$ids${item.id},"
                }
            }
            if(ids.isNotEmpty()){
                ids = ids.substring(0, ids.length - 1)
            }

            val callObservable = APIInterface.requestMultiArtistsInfo(header, SharedPrefManager.getStorefront(), ids)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

            // The Disposable is not stored, so an earlier artist request is never cancelled and
            // both listeners can fire.
            Utils.httpCodeSubscribe(callObservable, pContext,
                {
                    pListener?.onSuccess(it)
                }, {
                    pListener?.onFail()
                })
        }

        /**
         * Takes no storefront argument, unlike the catalog requests, and sends only the header.
         */
        fun getStorefront(pContext: Context, pListener: OnCallNetworkListener?){
            val APIInterface = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
            val header = Utils.getAppleMusicHeaderMap(true)
            val callObservable = APIInterface.requestStorefront(header)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

            if(getStorefrontObservable != null){
                getStorefrontObservable!!.dispose()
            }
            getStorefrontObservable = Utils.httpCodeSubscribe(callObservable, pContext,
                {
                    pListener?.onSuccess(it)
                }, {
                    pListener?.onFail()
                })
        }

        /**
         * Has no listener: on success it only rebuilds the saved genre map, and the empty failure
         * lambda adds nothing beyond what httpCodeSubscribe does.
         */
        fun getAllGenre(pContext: Context){
            val APIInterface = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
            val header = Utils.getAppleMusicHeaderMap(false)
            val callObservable = APIInterface.requestAllGenres(header, SharedPrefManager.getStorefront())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

            if(getAllGenreObservable != null){
                getAllGenreObservable!!.dispose()
            }
            getAllGenreObservable = Utils.httpCodeSubscribe(callObservable, pContext,
                {
                    val genreList = it.data
                    genreList?.let {
                        val genres = HashMap<String, String>()
                        // An empty map is saved before the loop, and the filled map is saved again
                        // after it.
                        SharedPrefManager.setGenreIds(genres)

                        for(genre in genreList){
                            // Maps genre name to genre id; a later genre with the same name
                            // overwrites the earlier one, and a null name becomes the key "null".
                            // Example: ("Pop","14") and ("Rock","21") give {Pop=14, Rock=21}.
                            genres[genre.attributes?.name.toString()] = genre.id.toString()
                        }
                        SharedPrefManager.setGenreIds(genres)
                    }
                }, {

                })
        }

        /**
         * Sends one parameter whose key embeds the type. Example: pType "songs" and pIds "1,2"
         * give the key "ids[songs]" with the value "1,2".
         */
        fun addToFavorite(pContext: Context, pType: String, pIds: String, pListener: OnCallNetworkListener?){
            val APIInterface = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
            val header = Utils.getAppleMusicHeaderMap(true)
            val param = HashMap<String, String>()
            param["ids[$pType]"] = pIds
            val callObservable = APIInterface.requestAddToLibrary(header, param)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

            if(addToFavoriteObservable != null){
                addToFavoriteObservable!!.dispose()
            }
            addToFavoriteObservable = Utils.httpCodeSubscribe(callObservable, pContext,
                {
                    pListener?.onSuccess(it)
                }, {
                    pListener?.onFail()
                })
        }

        /**
         * An empty list returns at once, before the progress bar is shown, and no listener call is
         * made.
         */
        fun addTrackToPlayList(pContext: Context?, pPlaylist_id: String?, pArr: ArrayList<AppleMusicData>, pbLoading: ProgressBar?, pListener: OnCallNetworkListener?){
            if(pArr.size == 0){
                return
            }
            val APIInterface = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
            val header = Utils.getAppleMusicHeaderMap(true)
            pbLoading?.visibility = View.VISIBLE
            // The body holds fresh copies that carry only id and type, so other fields of the
            // input items are not sent.
            val sendTracks = AppleMusicPlayListData()
            sendTracks.data = ArrayList()
            for(item: AppleMusicData in pArr){
                val newAppleMusicData = AppleMusicData()
                newAppleMusicData.id = item.id
                newAppleMusicData.type = item.type
                sendTracks.data?.add(newAppleMusicData)
            }
            // The !! throws on a null playlist id before any request is made.
            val callObservable = APIInterface.requestPlaylistTrackAdd(header, pPlaylist_id!!, sendTracks)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

            if(addTrackToPlayListObservable != null){
                addTrackToPlayListObservable!!.dispose()
            }
            // Both callbacks hide the progress bar shown above; on success with no listener a
            // toast is shown, while a failure with no listener shows nothing from this code.
            addTrackToPlayListObservable = Utils.httpCodeSubscribe(callObservable, pContext,
                {response ->
                    pbLoading?.visibility = View.GONE
                    if(null != pListener){
                        pListener.onSuccess(response)
                    } else {
                        Utils.showToast(pContext, R.string.success_add_to_playlist)
                    }
                }, {
                    pbLoading?.visibility = View.GONE
                    pListener?.onFail()
                })
        }


        /**
         * Callers must cast the onSuccess value to the response type they expect, and onFail
         * carries no error details.
         */
        interface OnCallNetworkListener  {
            fun onSuccess(networkResponse: Any?)

            fun onFail()
        }
    }

}
