/*
 * A RecyclerView that can refuse fling gestures: setFlingScrollMove sets one flag, and the fling
 * override reads it before any velocity reaches RecyclerView.
 */
package com.renmeren.roseapplemusic.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose fling can be turned off, so a swipe moves the list only as far as the finger.
 */
public class FastScrollRecyclerView extends RecyclerView {

    private boolean mFlingScrollMove = true;

    public FastScrollRecyclerView(@NonNull Context context) {
        super(context);
    }

    public FastScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFlingScrollMove(boolean flingScrollMove) {
        mFlingScrollMove = flingScrollMove;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Returning false reports that no fling began, so the list stops where the drag left it;
        // with the flag true, RecyclerView handles the fling as usual.
        if (!mFlingScrollMove) return false;
        return super.fling(velocityX, velocityY);
    }
}
