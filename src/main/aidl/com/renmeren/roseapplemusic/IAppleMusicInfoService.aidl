package com.renmeren.roseapplemusic;

interface IAppleMusicInfoService {
    String getSessionInfo();
    void setSessionInfo(String commandJson);
}
