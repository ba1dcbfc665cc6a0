/*
 * Holds an id, attributes and relationships, each null until set.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicRecommandData {
    var id: String? = null
    var attributes: AppleMusicRecommandAttributes? = null
    var relationships: AppleMusicRelationShipsData? = null
}
