package com.renmeren.roseapplemusic.media

import android.os.Bundle
import android.os.ResultReceiver

/**
 * Result receiver used when the media metadata changes.
 */
class MetadataChangedResultReceiver : ResultReceiver(null) {
    /**
     * The result is ignored.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {

    }
}
