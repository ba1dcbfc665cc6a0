/*
 * Base fragment for a paged list screen with a header (title, thumbnail, more, play-all and
 * shuffle controls), a scrolling list, an empty-state text and a loading bar. init binds these
 * views from the fragment_player layout, registers this fragment as click listener and attaches
 * the scroll listener. When scrolling stops or a drag starts with the last item visible and the
 * loading bar hidden, the listener calls the subclass's pagingMore. Subclasses switch between
 * loading, empty and complete states with the setter methods, which drive the loading bar that the
 * scroll check reads. onClick itself handles only the home and back views.
 */
package com.renmeren.roseapplemusic.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.roseapplemusic.R;
import com.renmeren.roseapplemusic.common.BaseFragment;
import com.renmeren.roseapplemusic.common.Define;
import com.renmeren.roseapplemusic.common.FastScrollRecyclerView;
import com.renmeren.roseapplemusic.data.AppleMusicModeItem;
import com.renmeren.roseapplemusic.ui.view.ThumbnailView;

public abstract class GroupFragment extends BaseFragment implements View.OnClickListener{
    protected TextView mTitle;
    protected ImageView mIvAllPlay, mIvShufflePlay;
    protected ThumbnailView mIvThumbnail;
    protected RelativeLayout mRlMore;
    protected RecyclerView mRv;
    protected TextView mTvEmpty;
    protected ProgressBar mPbLoading;

    protected ImageView mIvBg;
    /**
     * Set true by setRequestListView and false by setEmptyView and setCompleteListView; the paging
     * check reads the loading bar's visibility, not this flag.
     */
    protected boolean mNetworkRequesting;


    @Override
    protected void init() {
        mRlMore = mView.findViewById(R.id.rl_more);
        mTitle = mView.findViewById(R.id.tv_header);

        mIvAllPlay = mView.findViewById(R.id.iv_play);
        mIvShufflePlay = mView.findViewById(R.id.iv_play_shuffle);

        mIvThumbnail = mView.findViewById(R.id.cus_thumbnail);
        mIvThumbnail.setIsTop(false);

        mPbLoading = mView.findViewById(R.id.pb_loading);

        mTvEmpty = mView.findViewById(R.id.tv_empty);

        mRv = (FastScrollRecyclerView) mView.findViewById(R.id.rv_list);

        // Turns off fling scroll movement on the fast-scroll list.
        if(mRv instanceof FastScrollRecyclerView){
            FastScrollRecyclerView fastScrollRecyclerView = (FastScrollRecyclerView) mRv;
            fastScrollRecyclerView.setFlingScrollMove(false);
        }
        mRv.addOnScrollListener(onScrollListener);

        mView.findViewById(R.id.ll_back).setOnClickListener(this);
        mView.findViewById(R.id.iv_home).setOnClickListener(this);
        mRlMore.setOnClickListener(this);
        mIvAllPlay.setOnClickListener(this);
        mIvShufflePlay.setOnClickListener(this);
    }

    @Override
    protected int getInflateResourceId() {
        return R.layout.fragment_player;
    }

    @Override
    public void onChangeFragment() {

    }

    /**
     * Hands the item to the thumbnail view, which applies its favorite info.
     */
    protected void setFavInfo(AppleMusicModeItem mModeData){
        mIvThumbnail.setFavInfo(mModeData);
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // Checks both when a fling settles and when the user starts dragging, so a drag at the
            // bottom of the list also loads the next page.
            if(newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING){
                LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // This is the index of the last item, not the count: with 20 items it is 19, and
                // paging fires when findLastVisibleItemPosition returns 19; with one item or none
                // it is 0 or -1 and no paging happens.
                int itemTotalCount = adapter.getItemCount()-1;

                // load the next page once the last item is visible and no request is running
                if ( (itemTotalCount > 0) && (itemTotalCount == lm.findLastVisibleItemPosition()) && (mPbLoading.getVisibility() != View.VISIBLE) ){
                    pagingMore();
                }

            }

        }
    };

    public abstract void pagingMore();
    /**
     * Shows the loading bar; while it is visible the scroll listener will not start another
     * pagingMore call.
     */
    protected void setRequestListView(){
        mNetworkRequesting = true;
        mTvEmpty.setVisibility(View.GONE);
        mPbLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Used when a request returns nothing: stops the loading state and shows the list-empty
     * message.
     */
    protected void setEmptyView(){
        mNetworkRequesting = false;
        mTvEmpty.setText(R.string.list_empty);
        mTvEmpty.setVisibility(View.VISIBLE);
        mPbLoading.setVisibility(View.GONE);
    }

    /**
     * Used after a request with results: hides both the empty text and the loading bar so paging
     * can run again.
     */
    protected void setCompleteListView(){
        mNetworkRequesting = false;
        mTvEmpty.setVisibility(View.GONE);
        mPbLoading.setVisibility(View.GONE);
    }

    /**
     * Makes the more, play-all and shuffle controls visible.
     */
    protected void setGroupMore(){
        mRlMore.setVisibility(View.VISIBLE);
        mIvAllPlay.setVisibility(View.VISIBLE);
        mIvShufflePlay.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_home:
                // Asks the service to run the home command via a broadcast carrying the home event
                // under BR_KEY.
                Intent intent = new Intent(Define.ACTION_ROSE_SERVICE);
                intent.putExtra(Define.BR_KEY, Define.ACTION_HOME_COMMAND_EVENT);
                getActivity().sendBroadcast(intent);
                break;
            case R.id.ll_back:
                // Back closes the whole host activity, not just this fragment.
                getActivity().finish();
                break;
        }
    }
}
