package com.renmeren.roseapplemusic.data

import java.util.ArrayList

class RoseRatingResponse {
    /**
     * One entry for each content asked, in the same order.
     */
    var contents: ArrayList<FavoriteContentDto>? = null
}
