/*
 * Shows a popup list of actions for one Apple Music track picked from a list, then carries out the
 * confirmed action. The model is read from the file named in the intent. getInfo builds the
 * working track list: library items go through getLibrarySongsInfo, and catalog songs are used as
 * they are and enriched by getSongInfo. setOptMenuStr then fills the menu. Row taps store the
 * highlighted row in mIndex, and the confirm button maps that row's menu index to playback, adding
 * to a playlist, or opening the album or artist detail screen. mTrackArr, mSelectPosition and
 * mMenuArr are shared between the network callbacks, the adapter and the click handler.
 */
package com.renmeren.roseapplemusic.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.roseapplemusic.R;
import com.renmeren.roseapplemusic.common.BaseActivity;
import com.renmeren.roseapplemusic.common.FastScrollRecyclerView;
import com.renmeren.roseapplemusic.common.SelectPopupItem;
import com.renmeren.roseapplemusic.data.AppleMusicData;
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse;
import com.renmeren.roseapplemusic.data.AppleMusicModeItem;
import com.renmeren.roseapplemusic.network.AppleMusicCall;
import com.renmeren.roseapplemusic.utils.Utils;

import java.util.ArrayList;

public class MusicTrackOptionActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = MusicTrackOptionActivity.class.getSimpleName();
    private RecyclerView mRvList;
    private MusicSelectAdapter mAdapter;
    /**
     * Row position in mMenuArr, not a menu index. It starts at 0 so the first row is highlighted
     * before any tap, and row taps overwrite it with getAdapterPosition, which can be -1.
     */
    private int mIndex = 0;
    /**
     * Index of the chosen track in mTrackArr. For library data getInfo shifts it so that it
     * indexes the filtered list instead of the original one.
     */
    private int mSelectPosition;

    public static final String PATH = "apple_music_path";
    public static final String POSITION = "apple_music_position";

    private AppleMusicModeItem mTr = null;
    private ArrayList<SelectPopupItem> mMenuArr = new ArrayList<>();
    private ArrayList<AppleMusicData> mTrackArr = new ArrayList<>();
    public ProgressBar mPbLoading;
    /**
     * These values are compared with SelectPopupItem menu indexes. Rows from the one_song_more
     * array carry their array position, so codes 0 to 10 apply to those rows, and codes 11 to 13
     * are attached to the rows appended in setOptMenuStr.
     */
    protected final int MUSIC_QUEUE_LAST_ADD = 0;
    protected final int MUSIC_QUEUE_CLEAN_ADD = 1;
    protected final int MUSIC_QUEUE_DIRECT_ADD = 2;
    protected final int MUSIC_QUEUE_NEXT_ADD = 3;
    protected final int MUSIC_QUEUE_ADD_QUEUE_FROM_END = 4;
    protected final int MUSIC_QUEUE_CLEAN_ADD_QUEUE_FROM_END = 5;
    protected final int MUSIC_QUEUE_NEXT_ADD_QUEUE_FROM_END = 6;
    protected final int MUSIC_ADD_TO_FAVORITE = 10;
    protected final int GO_TO_ARTIST = 11;
    protected final int GO_TO_ALBUM = 12;
    protected final int MUSIC_ADD_TO_PLAYLIST = 13;

    private String mId = null;

    public MusicTrackOptionActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent() == null) {
            finish();
            return;
        }

        // POSITION falls back to 0 when the extra is missing, so the first track is chosen by
        // default.
        String fileName = getIntent().getStringExtra(PATH);
        mSelectPosition = getIntent().getIntExtra(POSITION, 0);
        // A missing or unreadable file gives null here, and the popup closes before any layout is
        // set.
        mTr = Utils.Companion.readTextFile(fileName, mTr, AppleMusicModeItem.class);
        if(mTr == null) {
            finish();
            return;
        }

        // The layout must be set before the findViewById calls below. initList must run before
        // getInfo, because setOptMenuStr uses mAdapter and the songs branch reaches it without
        // waiting for the network.
        setContentView(R.layout.activity_listview_select);

        mPbLoading = findViewById(R.id.pb_loading);
        ((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.option));
        TextView apply = findViewById(R.id.tv_apply_btn);
        TextView cancel = findViewById(R.id.tv_cancel_btn);
        ImageView close = findViewById(R.id.iv_popup_close);
        apply.setText(R.string.confirm);
        cancel.setText(R.string.close);
        apply.setOnClickListener(this);
        cancel.setOnClickListener(this);
        close.setOnClickListener(this);

        initList();

        getInfo();
    }

    @Override
    protected void init() {
    }

    /**
     * Picks the track source from the loaded model. Library data is tried first and songs second,
     * and each is used only when the selected position lies inside its list; otherwise the popup
     * closes.
     */
    private void getInfo() {
        ArrayList<AppleMusicData> ids = new ArrayList<>();
        if(mSelectPosition < 0) {
            // A row with no adapter position (-1) is outside the list too.
            finish();
        } else if(mTr != null && mTr.getLibrarys() != null && mTr.getLibrarys().getData() != null
                && mTr.getLibrarys().getData().size() > mSelectPosition) {
            mPbLoading.setVisibility(View.VISIBLE);
            // position keeps the original index for comparison while mSelectPosition moves.
            // Example: with four items, position 2, and item 0 lacking a catalog id,
            // mSelectPosition becomes 1, and item 2 ends up at index 1 of ids.
            int position = mSelectPosition;
            for(int i = 0; i <  mTr.getLibrarys().getData().size(); i++) {
                AppleMusicData data =  mTr.getLibrarys().getData().get(i);
                if(data.getAttributes()!=null && data.getAttributes().getPlayParams() != null &&
                        data.getAttributes().getPlayParams().getCatalogId() != null) {
                    ids.add(data);
                } else {
                    // items without a catalog id are dropped, so shift the selection back; the
                    // selected track itself can't be looked up, so the popup closes
                    if(position > i)
                        mSelectPosition--;
                    else if(position == i) {
                        finish();
                        return;
                    }
                }
            }

            // On success, mTrackArr becomes the response list, and the shifted mSelectPosition is
            // then used to index it, just as it indexed ids.
            AppleMusicCall.Companion.getLibrarySongsInfo(mContext, ids, new AppleMusicCall.Companion.OnCallNetworkListener() {
                @Override
                public void onSuccess(Object o) {
                    mPbLoading.setVisibility(View.GONE);
                    AppleMusicDataResponse response = (AppleMusicDataResponse)o;
                    if(response != null && response.getData() != null) {
                        mTrackArr = response.getData();
                        setOptMenuStr();
                    } else {
                        finish();
                    }
                }

                @Override
                public void onFail() {
                    mPbLoading.setVisibility(View.GONE);
                    finish();
                }
            });
        } else if(mTr != null && mTr.getSongs() != null && mTr.getSongs().getData() != null
                && mTr.getSongs().getData().size() > mSelectPosition) {
            // mTrackArr now refers to the same list object held by mTr, so setRelationships below
            // writes into the loaded model.
            mTrackArr = mTr.getSongs().getData();
            // The menu is built right away, at the setOptMenuStr call below, without waiting for
            // this request. Relationships needed by the album and artist actions arrive only if
            // this call succeeds. The loading bar is never shown in this branch.
            AppleMusicCall.Companion.getSongInfo(mContext, mTrackArr.get(mSelectPosition).getId(), new AppleMusicCall.Companion.OnCallNetworkListener() {
                @Override
                public void onSuccess(Object o) {
                    mPbLoading.setVisibility(View.GONE);
                    AppleMusicDataResponse response = (AppleMusicDataResponse)o;
                    if(response != null && response.getData() != null && !response.getData().isEmpty()) {
                        // Only the first response item's relationships are copied onto the
                        // selected track. An empty or failed response leaves the track unchanged
                        // and the popup open.
                        mTrackArr.get(mSelectPosition).setRelationships(response.getData().get(0).getRelationships());
                    }
                }

                @Override
                public void onFail() {
                    mPbLoading.setVisibility(View.GONE);
                }
            });
            setOptMenuStr();
        } else {
            finish();
        }
    }

    /**
     * Rebuilds the menu in place and hides the loading bar. It is reached from the library success
     * callback or directly from the songs branch.
     */
    public void setOptMenuStr() {
        mMenuArr.clear();

        mPbLoading.setVisibility(View.GONE);
        String[] menus = getResources().getStringArray(R.array.one_song_more);
        for(int i = 0; i < menus.length; i++) {
            // Empty entries are skipped, but the menu index stays the array position i. For
            // example, if entry 4 is empty, row 4 shows entry 5 with menu index 5, so the codes
            // stay aligned with the constants.
            if(!menus[i].isEmpty()) {
                mMenuArr.add(new SelectPopupItem(menus[i], i));
            }
        }

        // These rows use codes above 10, so the confirm handler skips its playback block for them
        // and handles them in the later switch.
        mMenuArr.add(new SelectPopupItem(mContext.getString(R.string.music_play_add_to_playlist), MUSIC_ADD_TO_PLAYLIST));
        mMenuArr.add(new SelectPopupItem(mContext.getString(R.string.go_to_album), GO_TO_ALBUM));
        mMenuArr.add(new SelectPopupItem(mContext.getString(R.string.go_to_artist), GO_TO_ARTIST));

        mAdapter.notifyDataSetChanged();
    }

    private void initList() {
        mRvList = findViewById(R.id.rv_select_content_list);
        ((FastScrollRecyclerView) mRvList).setFlingScrollMove(false);
        mRvList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mAdapter = new MusicSelectAdapter(this);
        // The adapter keeps this same list object. mMenuArr is only cleared and refilled, never
        // reassigned, which is why notifyDataSetChanged in setOptMenuStr shows the new rows.
        mAdapter.setData(mMenuArr);
        mRvList.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.iv_popup_close:
            case R.id.tv_cancel_btn:
                finish();
                break;
            case R.id.tv_apply_btn:
                // mIndex can be -1 when the tapped row had no adapter position, or out of range
                // while the menu is still empty. Either case leaves the popup open.
                if(mIndex != -1 && mMenuArr.size() != 0 && mMenuArr.size() > mIndex) {
                    int menuIndex = mMenuArr.get(mIndex).getMenuIndex();
                    // Indices 0 to 10, including 10, send the track for playback. Each one maps to
                    // a play type: 1 and 5 give 12, 2 gives 15, 3 and 6 give 16, and anything else
                    // gives 13.
                    if(menuIndex <= MUSIC_ADD_TO_FAVORITE) {
                        ArrayList<AppleMusicData> list = new ArrayList<>();
                        int type;
                        switch (menuIndex) {
                            case MUSIC_QUEUE_CLEAN_ADD:
                            case MUSIC_QUEUE_CLEAN_ADD_QUEUE_FROM_END:
                                type = 12;
                                break;
                            case MUSIC_QUEUE_DIRECT_ADD:
                                type = 15;
                                break;
                            case MUSIC_QUEUE_NEXT_ADD:
                            case MUSIC_QUEUE_NEXT_ADD_QUEUE_FROM_END:
                                type = 16;
                                break;
                            default:
                                type = 13;
                                break;
                        }

                        // The from-end codes queue the selected track and every track after it.
                        // For example, with five tracks and mSelectPosition 2, tracks 2, 3 and 4
                        // are sent.
                        if(menuIndex == MUSIC_QUEUE_NEXT_ADD_QUEUE_FROM_END ||
                                menuIndex == MUSIC_QUEUE_CLEAN_ADD_QUEUE_FROM_END ||
                                menuIndex == MUSIC_QUEUE_ADD_QUEUE_FROM_END) {
                            list.addAll(mTrackArr.subList(mSelectPosition, mTrackArr.size()));
                        } else {
                            list.add(mTrackArr.get(mSelectPosition));
                            mSelectPosition = 0;
                        }
                        // After this, the switch below matches none of its cases, because
                        // menuIndex is at most 10.
                        Utils.Companion.sendTrackPlay(mContext, list, type,  -1);
                        finish();
                    }

                    switch(menuIndex) {
                        case MUSIC_ADD_TO_PLAYLIST:
                            // The popup closes only when checkPlaylistAdd calls onFinish.
                            AppleMusicData data = mTrackArr.get(mSelectPosition);
                            if(data != null) {
                                ArrayList<AppleMusicData> list = new ArrayList<>();
                                list.add(data);
                                Utils.Companion.checkPlaylistAdd(mContext, list, new Utils.Companion.OnListener() {
                                    @Override
                                    public void onFinish() {
                                        finish();
                                    }
                                });
                            }
                            break;
                        case GO_TO_ALBUM:
                            // Relationships may be missing, for example when getSongInfo has not
                            // returned yet or has failed. Then nothing happens and the popup stays
                            // open, so the user can confirm again later.
                            if(mTrackArr != null && mTrackArr.size() > mSelectPosition && mSelectPosition >= 0 &&
                                    mTrackArr.get(mSelectPosition) != null &&
                                    mTrackArr.get(mSelectPosition).getRelationships()!=null &&
                                    mTrackArr.get(mSelectPosition).getRelationships().getAlbums()!=null &&
                                    mTrackArr.get(mSelectPosition).getRelationships().getAlbums().getData()!=null &&
                                    mTrackArr.get(mSelectPosition).getRelationships().getAlbums().getData().size() > 0) {
                                // Only the first album in the track's relationships is opened.
                                AppleMusicData album = mTrackArr.get(mSelectPosition).getRelationships().getAlbums().getData().get(0);
                                Intent intent = new Intent(mContext, AppleMusicDetailActivity.class);
                                intent.putExtra(AppleMusicDetailActivity.MODE, AppleMusicModeItem.TYPE.ALBUM);
                                intent.putExtra(AppleMusicDetailActivity.DATA, album);
                                mContext.startActivity(intent);
                                finish();
                            }
                            break;
                        case GO_TO_ARTIST:
                            // Same checks as for the album, but on the artist relationship; only
                            // the first artist is opened.
                            if(mTrackArr != null && mTrackArr.size() > mSelectPosition && mSelectPosition >= 0 &&
                                    mTrackArr.get(mSelectPosition) != null &&
                                    mTrackArr.get(mSelectPosition).getRelationships()!=null &&
                                    mTrackArr.get(mSelectPosition).getRelationships().getArtists()!=null &&
                                    mTrackArr.get(mSelectPosition).getRelationships().getArtists().getData()!=null &&
                                    mTrackArr.get(mSelectPosition).getRelationships().getArtists().getData().size() > 0) {
                                AppleMusicData artist = mTrackArr.get(mSelectPosition).getRelationships().getArtists().getData().get(0);
                                Intent intent = new Intent(mContext, AppleMusicDetailActivity.class);
                                intent.putExtra(AppleMusicDetailActivity.MODE, AppleMusicModeItem.TYPE.ARTIST);
                                intent.putExtra(AppleMusicDetailActivity.DATA, artist);
                                mContext.startActivity(intent);
                                finish();
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Renders the menu rows and keeps the activity's mIndex updated, so the confirm button knows
     * which row is chosen.
     */
    public class MusicSelectAdapter extends RecyclerView.Adapter<MusicSelectAdapter.ViewHolder> {
        private ArrayList<SelectPopupItem> mArr;
        private Context mContext;

        public MusicSelectAdapter(Context context) {
            mContext = context;
        }

        @Override
        public MusicSelectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_listview_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Keeps the caller's list by reference, so later changes to that list show up after a
         * notify call.
         */
        public void setData(ArrayList<SelectPopupItem> arr) {
            mArr = arr;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return (mArr!=null)? mArr.size():0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView ivSelect;
            public TextView tvTitle;

            public ViewHolder(View convertView) {
                super(convertView);
                ivSelect = convertView.findViewById(R.id.iv_select);
                tvTitle = convertView.findViewById(R.id.tv_title);
                // A tap writes the outer activity's mIndex. Rebinding every row then moves the
                // highlight, because the previously selected row is redrawn as unselected.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mIndex = getAdapterPosition();
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(MusicSelectAdapter.ViewHolder holder, int position) {
            SelectPopupItem item = mArr.get(position);

            // Holders are recycled, so each bind sets both the selected and the unselected look.
            // The selected row also requests focus.
            if(mIndex == position) {
                holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.main_color));
                holder.ivSelect.setSelected(true);
                holder.itemView.requestFocus();
            } else {
                holder.tvTitle.setTextColor(Color.WHITE);
                holder.ivSelect.setSelected(false);
            }

            holder.tvTitle.setText(item.getTitle());
        }
    }
}
