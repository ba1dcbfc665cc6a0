/*
 * Callback reporting which main tab fragment is now current.
 */
package com.renmeren.roseapplemusic.ui.listener;

import com.renmeren.roseapplemusic.ui.fragment.TabMainBaseFragment;

public interface OnChangeListener {
    void onModeChangeFg(TabMainBaseFragment mCurrentFg);
}
