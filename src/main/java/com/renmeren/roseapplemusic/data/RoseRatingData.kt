package com.renmeren.roseapplemusic.data

/**
 * Asks the ratings of the given contents, matched by clientKey.
 */
class RoseRatingData {
    var mediaType: String? = null
    var contents: List<FavoriteContentDto?>? = null
}
