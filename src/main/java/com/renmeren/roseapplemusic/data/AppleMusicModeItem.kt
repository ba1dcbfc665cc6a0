package com.renmeren.roseapplemusic.data

/**
 * cutback_track only sets the initial cutback_vertical_Mode; it is not kept as its own property.
 */
class AppleMusicModeItem(cutback_track: Boolean = false) {
    enum class TYPE {
        TRACK,
        ALBUM_TRACK,    // 앨범 트랙
        ALBUM,          // 앨범
        ARTIST,         // 아티스트
        CONTENTS,       // 컨텐츠
        PLAYLIST,       // 플레이리스트
        LIBRARY,        // 라이브러리
        LIBRARY_ARTIST, // 라이브러리 아티스트
        BIO             // 바이오
    }

    // 타이틀
    var title : String = ""
    // 트랙 타입
    var modeType : TYPE = TYPE.TRACK
    // 디스크 보여주는 화면이냐?
    var isDiscShow : Boolean = false
    // 오리엔션 정보(포트레이트, 랜드스케이프)
    var oriention: Int = 1
    /**
     * These responses, like the ones below, stay null until filled.
     */
    var songs: AppleMusicDataResponse? = null
    var contents: AppleMusicDataResponse? = null
    var librarys: AppleMusicDataResponse? = null
    // 아티스트
    var artists: AppleMusicDataResponse? = null
    // 플레이리스트
    var playlists: AppleMusicDataResponse? = null
    // 앨범
    var albums: AppleMusicDataResponse? = null
    // 설명
    var bio: AppleMusicDescription? = null
    var cutback_vertical_Mode: Boolean = cutback_track
    var cutback_vertical_Mode_visible = true
    /**
     * Starts at -1, outside any valid list index.
     */
    var focusPosition = -1
}
