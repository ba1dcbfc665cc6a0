/*
 * Shows a centered, dimmed dialog-style screen that tells the user why Apple Music access failed:
 * no subscription, a login needed to connect, or an SDK error. The launching intent names a
 * DialogType under DIALOG_TYPE. init reads it, binds the views and installs click handling, and
 * initDialogType then fills in the title, message and content height for that type. A new intent
 * delivered to the running activity re-runs the same setup. Every button, and any loss of window
 * focus, closes the screen.
 */
package com.renmeren.roseapplemusic.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmeren.roseapplemusic.R;
import com.renmeren.roseapplemusic.common.Define;
import com.renmeren.roseapplemusic.utils.Utils;

/**
 *
 * Apple Music에 접속 실패시 타입에 맞는 Dialog 생성을 위한 Activity
 *
 *
 */
public class CustomDialogActivity extends Activity implements View.OnClickListener {
    private final String LOG_TAG = CustomDialogActivity.class.getSimpleName();

    public static final String DIALOG_TYPE = "dialog_type";

    public enum DialogType {
        TYPE_APPLE_MUSIC_SUBSCRIBE, TYPE_APPLE_MUSIC_LOGIN_CONNECT, TYPE_APPLE_MUSIC_SDK_ERROR
    }

    /**
     * Line counts passed to setContentLine; each line adds 53.3dp to the height of the content
     * area.
     */
    private final int CONTENT_LINE_1 = 1;
    private final int CONTENT_LINE_2 = 2;
    private final int CONTENT_LINE_3 = 3;
    private final int CONTENT_LINE_4 = 4;
    
    private DialogType mDialogType;
    private String mValue;

    private LinearLayout mLlContent;
    private TextView mTvTitle;
    private TextView mTvContent;
    private TextView mTvConfirm;
    private TextView mTvClose;
    private ProgressBar mPbLoading;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        init(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dimColor)));
        // Touches outside the window do not close it; only the buttons or a loss of focus do.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.dialog_base_custom);
        init(getIntent());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(!hasFocus) {
            finish();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the type and the Define.VALUE string from the given intent's extras; the type extra is
     * cast, so it must have been stored as a DialogType.
     */
    private void init(Intent intent) {

        if(getIntent() != null) {
            mDialogType = (DialogType) intent.getExtras().get(DIALOG_TYPE);
            mValue = (String) intent.getExtras().get(Define.VALUE);
        } else {
            finish();
            return;
        }

        mLlContent = findViewById(R.id.ll_main);
        mTvTitle = findViewById(R.id.tv_title);
        mTvContent = findViewById(R.id.tv_dialog_content);
        mTvClose = findViewById(R.id.tv_button_third);
        mTvConfirm = findViewById(R.id.tv_button_first);
        mPbLoading = findViewById(R.id.pb_loading);

        ImageView ivClose = findViewById(R.id.iv_popup_close);
        ivClose.setOnClickListener(this);

        findViewById(R.id.tv_button_first).setOnClickListener(this);
        mTvClose.setOnClickListener(this);

        initDialogType();

    }

    /**
     * Each case sets the same title, centers the text and hides the third button, and the cases
     * differ only in message and height: two lines for subscribe and login, four for the SDK
     * error.
     */
    private void initDialogType() {
        switch (mDialogType) {
            case TYPE_APPLE_MUSIC_SUBSCRIBE:
                setSubScribeText();
                break;
            case TYPE_APPLE_MUSIC_LOGIN_CONNECT:
                setLoginToConnectText();
                break;
            case TYPE_APPLE_MUSIC_SDK_ERROR:
                setSdkErrorText();
                break;
            default:
                break;
        }
    }

    private void setSdkErrorText() {
        mTvTitle.setText(R.string.quitDialogTitle);
        mTvContent.setGravity(Gravity.CENTER);

        setContentLine(CONTENT_LINE_4);

        mTvClose.setVisibility(View.GONE);
        mTvContent.setText(R.string.apple_music_noti_sdk_error);
    }

    private void setLoginToConnectText() {
        mTvTitle.setText(R.string.quitDialogTitle);
        mTvContent.setGravity(Gravity.CENTER);

        setContentLine(CONTENT_LINE_2);

        mTvClose.setVisibility(View.GONE);
        mTvContent.setText(R.string.apple_music_noti_login_to_connect);
    }

    private void setSubScribeText() {

        mTvTitle.setText(R.string.quitDialogTitle);
        mTvContent.setGravity(Gravity.CENTER);

        setContentLine(CONTENT_LINE_2);

        mTvClose.setVisibility(View.GONE);
        mTvContent.setText(R.string.apple_music_noti_subscribe);
    }

    /**
     * Height is the line count times 53.3dp, converted to pixels, e.g. CONTENT_LINE_4 gives
     * 213.2dp. Values outside 1 to 4 keep the current height but still reapply the params. The
     * cast requires the content view to sit inside a LinearLayout.
     */
    private void setContentLine(int contentLine) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mLlContent.getLayoutParams();
        switch (contentLine) {
            case CONTENT_LINE_1:
                layoutParams.height = Utils.dpToPixel(this, 53.3f);
                break;
            case CONTENT_LINE_2:
                layoutParams.height = Utils.dpToPixel(this, 106.6f);
                break;
            case CONTENT_LINE_3:
                layoutParams.height = Utils.dpToPixel(this, 159.9f);
                break;
            case CONTENT_LINE_4:
                layoutParams.height = Utils.dpToPixel(this, 213.2f);
                break;
        }
        mLlContent.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_popup_close:
            case R.id.tv_button_first:
            case R.id.tv_button_third:
                finish();
                break;
        }
    }
}
