/*
 * Builds a top bar with search, refresh, home, play-all and shuffle-play buttons and turns taps on
 * them into actions. Search and home are handled here, by starting SearchActivity and by
 * broadcasting a home command on the service action. Refresh and the two play buttons go to
 * listeners set through setListener and setPlayListener, and those taps are ignored while the
 * matching listener is null. The remaining methods hide the refresh and search buttons or the
 * play-all group.
 */
package com.renmeren.roseapplemusic.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renmeren.roseapplemusic.R;
import com.renmeren.roseapplemusic.common.ClickTimeCheckManager;
import com.renmeren.roseapplemusic.common.Define;
import com.renmeren.roseapplemusic.ui.activity.SearchActivity;

import java.util.ArrayList;

public class TopMenuView extends RelativeLayout implements View.OnClickListener{
    private String TAG = TopMenuView.class.getSimpleName();
    private Context mContext;
    private ClickTimeCheckManager mClickTimeCheck;
    private boolean mKeyboardFocus = false;
    private boolean mResult = false;
    private ArrayList<String> mSearchHistoryList = null;
    private boolean currentSearchView;

    private ImageView mIvSearch, mIvRefresh, mIvCancelSearch;
    private LinearLayout mLlAllPlay;
    onTopMenuListener listener;
    public interface onTopMenuListener{
        void onShow(boolean isSearchMode, int index);
        void onKeyboardFocus(boolean isFocus);
        void onReset();
    }

    onPlayListener playListener;
    public interface onPlayListener{
        void onAllPlay(int index);
    }

    public TopMenuView(Context context) {
        super(context);
        init(context);
    }

    public TopMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TopMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setListener(onTopMenuListener _listener){
        listener = _listener;
    }

    public void setPlayListener(onPlayListener _playListener){
        playListener = _playListener;
    }

    private void init(Context context){
        mContext = context;

        LayoutInflater.from(mContext).inflate(R.layout.cus_top_menu, this, true);

        mLlAllPlay = findViewById(R.id.ll_all_play);
        mIvSearch = findViewById(R.id.iv_search);
        mIvRefresh = findViewById(R.id.iv_reset);
        mClickTimeCheck = new ClickTimeCheckManager(500L);

        // This view handles clicks for all five buttons; onClick tells them apart by view id.
        mIvSearch.setOnClickListener(this);
        findViewById(R.id.iv_reset).setOnClickListener(this);
        findViewById(R.id.iv_home).setOnClickListener(this);
        findViewById(R.id.iv_all_play).setOnClickListener(this);
        findViewById(R.id.iv_shuffle_play).setOnClickListener(this);
    }

    public void setAllPlayVisible(int visible){
        if(mLlAllPlay != null) mLlAllPlay.setVisibility(visible);
    }

    public void onInVisibleReset(){
        // Besides hiding refresh, this sets currentSearchView to true; unlike onInVisible, it
        // leaves the search button visible.
        currentSearchView = true;
        mIvRefresh.setVisibility(GONE);
    }

    public void onInVisible(){
        mIvRefresh.setVisibility(GONE);
        mIvSearch.setVisibility(GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_search:
                Intent intent = new Intent(mContext, SearchActivity.class);
                intent.putExtra(SearchActivity.QueryResult, "");
                // NEW_TASK is required when mContext is not an Activity, and CLEAR_TOP closes any
                // activities above an existing SearchActivity in the task instead of stacking
                // another on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
                break;
            case R.id.iv_reset:
                if(listener != null) listener.onReset();
                break;
            case R.id.iv_home:
                // Home is not handled inside this view: the broadcast carries the home command
                // under BR_KEY for whichever receiver handles the service action.
                Intent intent_home = new Intent(Define.ACTION_ROSE_SERVICE);
                intent_home.putExtra(Define.BR_KEY, Define.ACTION_HOME_COMMAND_EVENT);
                mContext.sendBroadcast(intent_home);
                break;
            case R.id.iv_all_play:
                // 0: play all in order
                if(playListener != null) playListener.onAllPlay(0);
                break;
            case R.id.iv_shuffle_play:
                // 1: play all shuffled
                if(playListener != null) playListener.onAllPlay(1);
                break;
        }
    }
}
