package com.renmeren.roseapplemusic.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.roseapplemusic.R;
import com.renmeren.roseapplemusic.data.ModeItem;
import com.renmeren.roseapplemusic.ui.view.TopMenuView;

import io.reactivex.disposables.Disposable;

/**
 * Base of the main screen's tabs. Each tab fills mModeArr in requestTabMode, shows the mode picked
 * in MainActivity's mode menu through onModeResponse, and loads further pages through
 * onRequestMore once the list is scrolled to its end.
 */
public abstract class TabBaseFragment extends TabMainBaseFragment {

    protected RecyclerView mRv;
    protected ProgressBar mPbLoading;
    protected TextView mTvEmpty;
    protected TextView mTvTitle;
    protected ImageView mIvIcon;
    protected TopMenuView mTopMenuView;

    /**
     * The tab's running request; a new request disposes the previous one.
     */
    protected Disposable getDataObservable;

    public Disposable getGetDataObservable() {
        return getDataObservable;
    }

    public void setGetDataObservable(Disposable getDataObservable) {
        this.getDataObservable = getDataObservable;
    }

    public abstract void requestTabMode();

    public abstract void onModeResponse(ModeItem item, int position);

    public abstract void onRequestMore(ModeItem item);

    /**
     * shuffle: 0 plays in order, 1 shuffled (TopMenuView's all-play buttons).
     */
    public abstract void onAllPlay(ModeItem item, int shuffle);

    @Override
    protected int getInflateResourceId() {
        return R.layout.fragment_tab_base;
    }

    @Override
    protected void init() {
        mRv = mView.findViewById(R.id.rv_list);
        mPbLoading = mView.findViewById(R.id.pb_loading);
        mTvEmpty = mView.findViewById(R.id.tv_empty);
        mTvTitle = mView.findViewById(R.id.tv_title);
        mIvIcon = mView.findViewById(R.id.iv_icon);
        mTopMenuView = mView.findViewById(R.id.cus_top_menu);

        mRv.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mRv.addOnScrollListener(onScrollListener);
        mTopMenuView.setPlayListener(new TopMenuView.onPlayListener() {
            @Override
            public void onAllPlay(int index) {
                TabBaseFragment.this.onAllPlay(getCurrentItem(), index);
            }
        });
        mTopMenuView.setListener(new TopMenuView.onTopMenuListener() {
            @Override
            public void onShow(boolean isSearchMode, int index) {
            }

            @Override
            public void onKeyboardFocus(boolean isFocus) {
            }

            @Override
            public void onReset() {
                requestTabMode();
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The modes are loaded each time the tab's view is shown.
        requestTabMode();
    }

    /**
     * Disposing here stops a pending request from calling back into a removed tab.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getDataObservable != null) getDataObservable.dispose();
    }

    /**
     * Paging offset of the item's next page, read from the offset parameter of its next href
     * ("/v1/...?offset=25" gives 25); 0 when there is none.
     */
    protected int getOffset(ModeItem item) {
        if (item == null || item.getNext() == null) return 0;
        String offset = Uri.parse(item.getNext()).getQueryParameter("offset");
        try {
            return offset == null ? 0 : Integer.parseInt(offset);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Makes the mode at position current and tells MainActivity, which moves its menu focus there.
     */
    protected void onRequestStart(ModeItem item, int position) {
        mCurrentPosition = position;
        if (mTvEmpty != null) mTvEmpty.setVisibility(View.GONE);
        if (getActivity() instanceof OnModeChangeListener) {
            ((OnModeChangeListener) getActivity()).onModeChangeFg(this);
        }
    }

    protected void setRequestListView() {
        mTvEmpty.setVisibility(View.GONE);
        mPbLoading.setVisibility(View.VISIBLE);
    }

    protected void setCompleteListView() {
        mTvEmpty.setVisibility(View.GONE);
        mPbLoading.setVisibility(View.GONE);
    }

    protected void setEmptyView() {
        mTvEmpty.setText(R.string.list_empty);
        mTvEmpty.setVisibility(View.VISIBLE);
        mPbLoading.setVisibility(View.GONE);
    }

    private ModeItem getCurrentItem() {
        return mCurrentPosition < mModeArr.size() ? mModeArr.get(mCurrentPosition) : null;
    }

    /**
     * Asks for the next page when the last item is visible and no request shows progress.
     */
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (lm == null || adapter == null) return;
                int last = adapter.getItemCount() - 1;
                if (last > 0 && last == lm.findLastVisibleItemPosition()
                        && mPbLoading.getVisibility() != View.VISIBLE) {
                    onRequestMore(getCurrentItem());
                }
            }
        }
    };
}
