/*
 * Shows one Apple Music item as a thumbnail image with a title, a favourite control and a loading
 * spinner, all inflated from one layout. updateView sets the title and passes an artwork URL to
 * loadImage, which loads it through Glide into the image view. While the view is attached to a
 * window, a broadcast receiver listens for a favourite-created action and clears the favourite
 * control's requesting state. The receiver is registered on attach and unregistered on detach.
 * setFavInfo gives the favourite control this view's spinner, and onRequestLoading toggles that
 * spinner.
 */
package com.renmeren.roseapplemusic.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renmeren.roseapplemusic.R;
import com.renmeren.roseapplemusic.common.Define;
import com.renmeren.roseapplemusic.data.AppleMusicData;
import com.renmeren.roseapplemusic.data.AppleMusicModeItem;
import com.renmeren.roseapplemusic.utils.LogUtil;
import com.renmeren.roseapplemusic.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ThumbnailView extends RelativeLayout implements View.OnClickListener {
    private String TAG = ThumbnailView.class.getSimpleName();
    private Context mContext;
    private ImageView mIvFeed;
    private TextView mTvTitle;
    private CusFavoriteView mCusFavoriteView;
    private ProgressBar mPbLoading;
    private boolean mNetworkRequesting;

    /**
     * Source-retained IntDef, so int values marked with ThumbnailType are checked by lint against
     * these three constants only.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value={ThumbnailType.NORMAL, ThumbnailType.CHANNEL, ThumbnailType.PLAY})
    public  @interface ThumbnailType{
        int NORMAL = 0;
        int CHANNEL = 1;
        int PLAY = 2;
    }

    private BroadcastReceiver mIntentReceiver;
    private boolean mIsTop;

    /**
     * No attribute set exists here, so initAttrs is skipped.
     */
    public ThumbnailView(Context context) {
        super(context);
        init(context);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init(context);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init(context);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ThumbStyle,
                0, 0);
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerIntent();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling the receiver after unregistering lets the next attach create and register a
        // fresh one, and stops a second detach from unregistering it again.
        if (mIntentReceiver != null) {
            mContext.unregisterReceiver(mIntentReceiver);
            mIntentReceiver = null;
        }
    }

    private void init(Context context){
        mContext = context;

        LayoutInflater.from(mContext).inflate(R.layout.cus_thumbnail, this, true);

        mPbLoading = findViewById(R.id.pb_loading);
        mIvFeed = findViewById(R.id.iv_feed_thumb);
        mTvTitle = findViewById(R.id.tv_nm);
        mCusFavoriteView = findViewById(R.id.cus_favorite_view);
    }

    @Override
    public void onClick(View v) {

    }

    public void registerIntent() {
        LogUtil.logD(TAG, "registerIntent");
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Define.ACTION_FAVORITE_CREATE);


        // The receiver is created once and reused; each registration made on attach is matched by
        // the unregister in onDetachedFromWindow.
        if (mIntentReceiver == null) {
            mIntentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch (action) {
                        case Define.ACTION_FAVORITE_CREATE:
                            // A created favourite ends the favourite control's pending request
                            // state.
                            if(mCusFavoriteView != null) mCusFavoriteView.setNetworkRequesting(false);
                            break;
                    }
                }
            };
        }
        mContext.registerReceiver(mIntentReceiver, filter);
    }

    public void updateFavorite(boolean visible){
    }

    public void updateView(AppleMusicData item){
        String imgUrl = "";

        if(item != null){
            // The title changes only when a name exists: a non-null item with no name keeps
            // whatever title was shown before, while a null item clears it.
            if(item.getAttributes() != null && item.getAttributes().getName() != null){
                mTvTitle.setText(item.getAttributes().getName());
            }
            imgUrl = Utils.Companion.getAppleMusicArt(item, 640);
        } else {
            mTvTitle.setText("");
        }

        // With a null item the URL stays empty but still goes through loadImage rather than being
        // skipped.
        loadImage(imgUrl);
    }

    public void setScaleType(ImageView.ScaleType type){
        mIvFeed.setScaleType(type);
    }

    public void visibleFavorite(int visible){
        mCusFavoriteView.setVisibility(visible);
    }

    public void setFavInfo(AppleMusicModeItem favItem){
        mCusFavoriteView.setInfo(favItem, mPbLoading, 0);
    }

    public void loadImage(String imgUrl){
        // thumbnail(0.7f) first shows a copy at 70 percent of the target size while the full image
        // loads; placeholder and error both use apple_def, so waiting and failed loads show the
        // same default art.
        Glide.with(mContext)
                .load(imgUrl)
                .thumbnail(0.7f)
                .apply(RequestOptions.placeholderOf(R.drawable.apple_def).error(R.drawable.apple_def))
                .into(mIvFeed);
    }

    /**
     * Set default visible for mode
     * @param isTop
     */
    public void setIsTop(boolean isTop) {
        mIsTop = isTop;
        // Top mode hides the favourite control; any other mode shows it.
        if(mIsTop) mCusFavoriteView.setVisibility(GONE);
        else mCusFavoriteView.setVisibility(VISIBLE);
    }

    public boolean getIsTop(){
        return mIsTop;
    }

    /**
     * To be make loading layer
     * @param loading
     */
    protected void onRequestLoading(boolean loading){
        // mNetworkRequesting mirrors the spinner: true while it is shown, false once it is hidden.
        if(loading) {
            mNetworkRequesting = true;
            mPbLoading.setVisibility(VISIBLE);
        } else {
            mNetworkRequesting = false;
            mPbLoading.setVisibility(GONE);
        }
    }
}
