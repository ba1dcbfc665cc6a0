package com.renmeren.roseapplemusic.media

import android.os.Bundle
import android.os.ResultReceiver

/**
 * Result receiver used once the media browser is connected.
 */
class ConnectedResultReceiver : ResultReceiver(null) {
    /**
     * The result is ignored.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {

    }
}
