/*
 * Opens a "view all" list screen by choosing one fragment from the AppleMusicModeItem.TYPE in the
 * MODE extra and placing it in the activity_base container. The DATA extra is passed on as an
 * AppleMusicDataResponse, track lists also get IS_RANK, and any fragment that is created gets the
 * TITLE string. Types without a branch finish the activity and no fragment is attached.
 */
package com.renmeren.roseapplemusic.ui.activity

import android.os.Bundle
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseActivity
import com.renmeren.roseapplemusic.common.BaseFragment
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicAlbumViewAllFragment
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicArtistViewAllFragment
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicPlaylistViewAllFragment
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicTrackViewAllFragment

class AppleMusicViewAllActivity : BaseActivity() {

    /**
     * The MODE, DATA and IS_RANK strings match those in AppleMusicDetailActivity; TITLE is only
     * used here.
     */
    companion object{
        //Intent key
        const val MODE = "apple_music_mode"
        const val TITLE = "apple_music_title"
        const val DATA = "apple_music_data"
        const val IS_RANK = "apple_music_is_rank"
    }

    override fun init() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)


        val type = intent.getSerializableExtra(MODE) as AppleMusicModeItem.TYPE

        // Null means no branch matched, which makes the let block below do nothing.
        var baseFragment : BaseFragment? = null
        val bundle = Bundle()
        when(type){
            AppleMusicModeItem.TYPE.ALBUM ->{
                baseFragment = AppleMusicAlbumViewAllFragment()
                // The safe cast stores null when DATA holds some other Parcelable type, instead of
                // throwing.
                bundle.putParcelable(DATA, intent.getParcelableExtra(DATA) as? AppleMusicDataResponse)
            }
            AppleMusicModeItem.TYPE.PLAYLIST ->{
                baseFragment = AppleMusicPlaylistViewAllFragment()
                bundle.putParcelable(DATA, intent.getParcelableExtra(DATA) as? AppleMusicDataResponse)
            }
            AppleMusicModeItem.TYPE.TRACK ->{
                baseFragment = AppleMusicTrackViewAllFragment()
                bundle.putParcelable(DATA, intent.getParcelableExtra(DATA) as? AppleMusicDataResponse)
                // Only the track list receives the rank flag, which defaults to false when the
                // extra is absent.
                bundle.putBoolean(IS_RANK, intent.getBooleanExtra(IS_RANK, false))
            }
            AppleMusicModeItem.TYPE.ARTIST ->{
                baseFragment = AppleMusicArtistViewAllFragment()
                bundle.putParcelable(DATA, intent.getParcelableExtra(DATA) as? AppleMusicDataResponse)
            }
            else ->{
                // finish() does not return from onCreate; the null baseFragment is what prevents
                // the transaction.
                finish()
            }
        }
        baseFragment?.let{
            // Added once here rather than in each branch, so every created fragment gets the
            // title; a missing TITLE extra is stored as null.
            bundle.putString(TITLE, intent.getStringExtra(TITLE))
            it.arguments = bundle
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, it).commit()
        }

    }

}
