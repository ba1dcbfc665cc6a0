package com.renmeren.roseapplemusic.data

/**
 * Body of the artist image calls; nothing reads its fields.
 */
class appleMusicArtist {
}
