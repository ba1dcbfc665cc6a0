/*
 * Base for main tab fragments that keep a list of mode items and a selected position. getModeArr
 * returns the live list, so callers change the fragment's own data. Layout id 0 and the empty init
 * and onChangeFragment are left for subclasses to fill in.
 */
package com.renmeren.roseapplemusic.ui.fragment;

import com.renmeren.roseapplemusic.common.BaseFragment;
import com.renmeren.roseapplemusic.data.ModeItem;

import java.util.ArrayList;

public abstract class TabMainBaseFragment extends BaseFragment {

    protected ArrayList<ModeItem> mModeArr = new ArrayList<>();
    /**
     * Index into mModeArr; it starts at 0 and the setter does not check its range.
     */
    protected int mCurrentPosition = 0;

    public void setCurrentPosition(int mCurrentPosition) {
        this.mCurrentPosition = mCurrentPosition;
    }
    public int getCurrentPosition() {
        return this.mCurrentPosition;
    }
    public ArrayList<ModeItem> getModeArr() {
        return mModeArr;
    }

    @Override
    protected int getInflateResourceId() {
        return 0;
    }

    @Override
    protected void init() {
    }

    @Override
    public void onChangeFragment() {
    }
}
