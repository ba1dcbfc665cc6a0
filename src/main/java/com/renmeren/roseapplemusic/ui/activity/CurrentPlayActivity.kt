/*
 * Hosts the now-playing screen as a CurrentPlayFragment in the activity_base container. Both
 * onStart and onNewIntent first ask VuMeterProvider for a value and call Utils.goVuMeter when it
 * is above zero, and onNewIntent also adopts the new intent and puts in a fresh fragment.
 */
package com.renmeren.roseapplemusic.ui.activity

import android.content.Intent
import android.os.Bundle
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseActivity
import com.renmeren.roseapplemusic.common.VuMeterProvider
import com.renmeren.roseapplemusic.ui.fragment.CurrentPlayFragment
import com.renmeren.roseapplemusic.utils.Utils

class CurrentPlayActivity: BaseActivity() {

    override fun init() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        setCurrentPlayFragment();

    }

    /**
     * The arguments bundle is empty, and each call replaces any fragment already in the container
     * with a new instance.
     */
    private fun setCurrentPlayFragment(){
        val fragment = CurrentPlayFragment()
        val bundle = Bundle()
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (VuMeterProvider.getVuMeter(mContext) > 0) {
            Utils.goVuMeter(mContext, false)
        }
        // attach requested intent to this activity
        setIntent(intent)

        setCurrentPlayFragment();
    }

    override fun onStart() {
        super.onStart()
        // Zero or negative values skip the call, so the screen simply stays as it is.
        if (VuMeterProvider.getVuMeter(mContext) > 0) {
            Utils.goVuMeter(mContext, false)
        }

    }

}
