package com.renmeren.roseapplemusic.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments. The layout from getInflateResourceId becomes mView, and init runs
 * right after it is inflated, before onViewCreated.
 */
public abstract class BaseFragment extends Fragment {

    protected Context mContext;
    protected View mView;
    /**
     * True between onResume and onPause.
     */
    protected boolean mIsResume = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(getInflateResourceId(), container, false);
        init();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResume = false;
    }

    protected abstract int getInflateResourceId();

    protected abstract void init();

    /**
     * Called by MainActivity when its tab menu moves to this fragment.
     */
    public abstract void onChangeFragment();
}
