// Stands in for the device's queue service contract: what the queue tells a player app.
package com.renmeren.rosequeue;

interface IQueueCallback {
    void setQueueGapLessSource(String media_id, String play_db);
    void setQueueTrackInit(String media_id, String play_db);
    void onQueueCompletion(String media_id);
    void setRecommandSource(String media_id, String playData);
    void setNextAddSource(String play_db, boolean checkAdd);
    void setNextSourceRemove();
    void setQueueSingleSource(String playData);
}
