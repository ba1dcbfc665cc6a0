package com.renmeren.roseapplemusic.data

/**
 * externalToken stays null when the server issues no token.
 */
class shazamTokenResponse {
    var externalToken: ExternalToken? = null

    class ExternalToken {
        var token: String? = null
    }
}
