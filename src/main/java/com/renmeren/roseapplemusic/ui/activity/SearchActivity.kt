/*
 * Hosts SearchFragment in the base layout and forwards an optional query result string from the
 * launching intent into the fragment's arguments under the same key.
 */
package com.renmeren.roseapplemusic.ui.activity

import android.os.Bundle
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseActivity
import com.renmeren.roseapplemusic.ui.fragment.SearchFragment

class SearchActivity: BaseActivity() {
    companion object {
        const val QueryResult = "Search_Query_Result"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        if(intent == null) {
            finish()
            return
        }

        val queryResult = intent.getStringExtra(QueryResult)

        // Create new fragment and transaction
        val searchFragment = SearchFragment()
        val bundle = Bundle()
        // When the extra is absent, the fragment still receives a non-null, empty arguments
        // bundle.
        if(queryResult != null) {
            bundle.putString(QueryResult, queryResult)
        }
        searchFragment.arguments = bundle

        // Replace whatever is in the fragment_container view with this fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, searchFragment)
            .commit()
    }

    /**
     * Left empty because all setup happens in onCreate.
     */
    override fun init() {
    }
}
