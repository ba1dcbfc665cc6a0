/*
 * Play-button view that inflates its own layout and exposes showProgress to toggle a loading
 * spinner. By default a tap broadcasts a key-code intent with an integer value. A caller can
 * replace that listener with its own.
 */
package com.renmeren.roseapplemusic.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renmeren.roseapplemusic.R;
import com.renmeren.roseapplemusic.common.Define;

public class CustomPlayView extends RelativeLayout {
    // layout 최초 생성 View
    private View mView;

    // context
    private Context mContext;
    private ProgressBar mPbLoading;

    public CustomPlayView(Context context) {
        super(context);
        init(context);
    }

    public CustomPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        // With a root and attachToRoot set to true, inflate returns the root, so mView is this
        // view itself.
        mView = LayoutInflater.from(context).inflate(R.layout.cus_play_btn, this, true);
        mPbLoading = mView.findViewById(R.id.pb_play_loading);

        // This is only the default action; any later setOnClickListener replaces it.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // 키버튼 브로드캐스트 액션
                intent.setAction(Define.ACTION_ROSE_KEY_CODE);
                // 전달 업데이트 하고자 하는 값을 인텐트로 담는다.
                intent.putExtra(Define.VALUE, 134);
                // 인텐트 브로드캐스팅
                mContext.sendBroadcast(intent);
            }
        });

    }

    public void showProgress(boolean isShow) {
        // GONE rather than INVISIBLE frees the spinner's space when hidden.
        mPbLoading.setVisibility(isShow ? VISIBLE : GONE);
    }
}
