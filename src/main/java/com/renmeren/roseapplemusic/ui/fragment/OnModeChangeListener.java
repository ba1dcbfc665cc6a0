/*
 * Callback reporting which main tab fragment is now current.
 */
package com.renmeren.roseapplemusic.ui.fragment;

public interface OnModeChangeListener {
    void onModeChangeFg(TabMainBaseFragment mCurrentFg);
}
