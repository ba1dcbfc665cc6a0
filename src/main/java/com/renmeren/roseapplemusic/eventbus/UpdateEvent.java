/*
 * Event object that carries either a refresh TYPE or a login, logout or sound-quality STATE; each
 * constructor sets just one field, so the other getter returns null.
 */
package com.renmeren.roseapplemusic.eventbus;

public class UpdateEvent {

    private TYPE mType;
    private STATE mState;

    public enum TYPE{
        REFRESH
    }
    public enum STATE{
        NONE,
        LOG_IN,
        LOG_OUT,
        SOUND_QUALITY
    }

    public UpdateEvent(TYPE type){
        mType = type;
    }

    public UpdateEvent(STATE state){
        mState = state;
    }

    public STATE getState(){ return mState;}

    public TYPE getType(){
        return mType;
    }
}
