/*
 * Opens an Apple Music detail screen by turning the launch intent into one fragment inside the
 * shared activity_base container. onCreate reads the MODE extra as an AppleMusicModeItem.TYPE,
 * picks the matching info fragment, and copies the DATA extra (plus IS_RANK for playlists) into a
 * fresh arguments Bundle under the same key names, so callers and fragments rely on the constants
 * in the companion object. Types with no branch close the activity and attach nothing.
 */
package com.renmeren.roseapplemusic.ui.activity

import android.os.Bundle
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseActivity
import com.renmeren.roseapplemusic.common.BaseFragment
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicAlbumInfoFragment
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicArtistInfoFragment
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicLibraryArtistInfoFragment
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicLibraryInfoFragment
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicPlaylistInfoFragment

class AppleMusicDetailActivity :  BaseActivity() {

    /**
     * These keys are used both on the launching intent and on the fragment arguments, and the DATA
     * and IS_RANK values are copied across unchanged.
     */
    companion object{
        //Intent key
        const val MODE = "apple_music_mode"
        const val DATA = "apple_music_data"
        const val ID = "apple_music_id"
        const val IS_RANK = "apple_music_is_rank"
    }

    override fun init() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)


        val type = intent.getSerializableExtra(MODE) as AppleMusicModeItem.TYPE

        // Stays null for unhandled types, and that null is what skips the fragment transaction
        // below.
        var baseFragment : BaseFragment? = null
        val bundle = Bundle()
        when(type){
            AppleMusicModeItem.TYPE.ALBUM ->{
                baseFragment = AppleMusicAlbumInfoFragment()
                // Passed through without a type check, so the fragment receives whatever
                // Parcelable the caller stored under DATA.
                bundle.putParcelable(DATA, intent.getParcelableExtra(DATA))
            }
            AppleMusicModeItem.TYPE.ARTIST ->{
                baseFragment = AppleMusicArtistInfoFragment()
                bundle.putParcelable(DATA, intent.getParcelableExtra(DATA))
            }
            AppleMusicModeItem.TYPE.PLAYLIST ->{
                baseFragment = AppleMusicPlaylistInfoFragment()
                bundle.putParcelable(DATA, intent.getParcelableExtra(DATA))
                // A missing extra becomes false, so a playlist opened without IS_RANK is treated
                // as not ranked.
                bundle.putBoolean(IS_RANK, intent.getBooleanExtra(IS_RANK, false))
            }
            AppleMusicModeItem.TYPE.LIBRARY ->{
                baseFragment = AppleMusicLibraryInfoFragment()
                bundle.putParcelable(DATA, intent.getParcelableExtra(DATA))
            }
            AppleMusicModeItem.TYPE.LIBRARY_ARTIST ->{
                baseFragment = AppleMusicLibraryArtistInfoFragment()
                bundle.putParcelable(DATA, intent.getParcelableExtra(DATA))
            }
            else ->{
                // finish() does not leave onCreate; execution falls through with baseFragment
                // still null.
                finish()
            }
        }
        baseFragment?.let{
            // Arguments are set before the transaction is committed so the fragment has them when
            // it is created.
            it.arguments = bundle
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, it).commit()
        }

    }

}
