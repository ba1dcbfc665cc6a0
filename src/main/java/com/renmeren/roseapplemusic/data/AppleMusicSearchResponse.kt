/*
 * Wraps all search results under a single nullable results field.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicSearchResponse {
    var results: AppleMusicSearchData? = null
}
