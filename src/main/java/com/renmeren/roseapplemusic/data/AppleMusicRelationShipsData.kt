/*
 * Holds the related collections attached to one resource, each a separate nullable response that
 * stays null until set.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicRelationShipsData {
    var tracks : AppleMusicDataResponse? = null
    var albums : AppleMusicDataResponse? = null
    var artists : AppleMusicDataResponse? = null
    var playlists : AppleMusicDataResponse? = null
    var contents : AppleMusicDataResponse? = null
}
