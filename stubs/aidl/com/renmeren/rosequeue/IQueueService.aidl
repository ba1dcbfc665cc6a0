// Stands in for the device's queue service contract (com.renmeren.rosequeue/.service.QueueService).
package com.renmeren.rosequeue;

import com.renmeren.rosequeue.IQueueCallback;

interface IQueueService {
    void registerCallback(IQueueCallback callback, String playType);
    void setOpenPlaylist(String playType, String dataKey, String playlistId, int position, int queueType, int shuffle);
    int getShuffle();
    int getRepeat();
    void setShuffle(String playType, int mode);
    void setRepeat(String playType, int mode);
    void onCompletion(String playType);
    void onError(String playType, int errorType);
    void onPlayStart(String playType);
    void onPrevPlay();
    void onNextPlay(int nextMode);
    void setRecommand(String playType, String dataKey);
}
