/*
 * Describes a selectable mode by name, with an int id and/or a string data id, an optional
 * attached response, a selection flag and a next value.
 */
package com.renmeren.roseapplemusic.data

class ModeItem {
    var data: AppleMusicDataResponse? = null
    var name: String? = null
    var id: Int? = null
    var dataId: String? = null
    var isSelected: Boolean = false
    var next: String? = null

    /**
     * Leaves every field at its default, so all nullable fields are null and isSelected is false.
     */
    constructor() {

    }

    constructor(name: String, id: Int){
        this.name = name
        this.id = id
    }

    constructor(name: String, dataId: String){
        this.name = name
        this.dataId = dataId
    }

    constructor(name: String, id: Int, dataId: String){
        this.name = name
        this.id = id
        this.dataId = dataId
    }
}
