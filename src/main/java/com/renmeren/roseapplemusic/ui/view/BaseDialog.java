/*
 * Dialog that rebroadcasts key presses on ACTION_ROSE_KEY_CODE, with the key code under
 * Define.VALUE. Codes 140 and 141 go out on key down and all other codes on key up, so each code
 * is sent once per press. The normal Dialog key handling still runs after each broadcast.
 */
package com.renmeren.roseapplemusic.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.renmeren.roseapplemusic.common.Define;

public class BaseDialog extends Dialog {

    /**
     * Field initializers run after the Dialog constructor, so getContext() already returns the
     * context passed to it.
     */
    protected Context mContext = getContext();

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(mContext != null && (keyCode != 140 && keyCode != 141)){
            Intent intent = new Intent(Define.ACTION_ROSE_KEY_CODE);
            intent.putExtra(Define.VALUE, keyCode);
            mContext.sendBroadcast(intent);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(mContext != null && (keyCode == 140 || keyCode == 141)){
            Intent intent = new Intent(Define.ACTION_ROSE_KEY_CODE);
            intent.putExtra(Define.VALUE, keyCode);
            mContext.sendBroadcast(intent);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
