/*
 * Callback that receives the data once control playback attaches.
 */
package com.renmeren.roseapplemusic.ui.listener;

import com.renmeren.roseapplemusic.data.AppleMusicData;

public interface onControlPlayAttachFinish {
    void onFinish(AppleMusicData bean);
}
