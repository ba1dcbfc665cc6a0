// Stands in for the device's queue app contract: what it asks of this app's AppleMusicApiService.
package com.renmeren.rosequeue;

interface IApiAppleMusicService {
    String getTempApi(String api, String data);
    String getSearchApi(String type, String query, int start, int end);
    void getMoveInApp(String api, String data);
}
