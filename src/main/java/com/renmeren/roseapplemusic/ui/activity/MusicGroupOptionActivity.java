/*
 * Shows a popup list of play options for a group of tracks whose data is read from a file named in
 * the launching intent. onCreate loads that data, builds the list and calls getInfo, which takes
 * the songs directly or first fetches library song details over the network, then fills the menu
 * through setOptMenuStr. The adapter highlights the row at mIndex, and tapping a row moves mIndex
 * and redraws. The apply button turns the selected menu index into a queue type and sends the
 * tracks for play, or opens the add-to-playlist flow, while other buttons or any load failure
 * close the screen.
 */
package com.renmeren.roseapplemusic.ui.activity;

import android.content.Context;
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

public class MusicGroupOptionActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = MusicGroupOptionActivity.class.getSimpleName();

    /**
     * Intent extra key holding the path of the file that onCreate reads into mTr.
     */
    public final static String PATH = "apple_music_path";
    public final static String POSITION = "apple_music_position";

    private RecyclerView mRvList;   // 화면 출력에 필요한 변수 선언.

    public ProgressBar mPbLoading;  // 화면 출력에 필요한 변수 선언.
    /**
     * Set and cleared only by onRequestLoading around the library request.
     */
    private boolean mNetworkRequesting; // 네트워크 요청 중 여부.

    // Favorite, User mode controll variable.
    private boolean mIsFavorite;    // 즐겨 찾기 모드 확인 변수.
    private boolean mIsUserMode;    // 사용자 목록 확인 변수.

    private MusicSelectAdapter mAdapter;    // 어댑터 변수.

    /**
     * Position in mMenuArr of the highlighted row; it starts at 0 so the first entry is
     * preselected, and onClick checks it against -1 and the list size before use.
     */
    protected int mIndex = 0;   // 선택된 index 저장할 공간.
    protected AppleMusicModeItem mTr = null;    // 음악 데이터 클래스 선언
    protected AppleMusicData mItem = null;  // 음악 클래스 선언
    /**
     * Shared by reference with the adapter through setData, so clearing and refilling it in
     * setOptMenuStr changes the shown rows once the adapter is notified.
     */
    protected ArrayList<SelectPopupItem> mMenuArr = new ArrayList<>();

    /**
     * Tracks acted on by the apply button, filled in getInfo from the group's songs or from the
     * library response.
     */
    private ArrayList<AppleMusicData> mTrackArr = new ArrayList<>();    // 음악 데이터를 받아올 저장공간.

    // 큐 추가 방식 메뉴 index.
    protected final int MUSIC_QUEUE_LAST_ADD = 0;
    protected final int MUSIC_QUEUE_CLEAN_ADD = 1;
    protected final int MUSIC_QUEUE_DIRECT_ADD = 2;
    protected final int MUSIC_QUEUE_NEXT_ADD = 3;
    protected final int MUSIC_QUEUE_ADD_QUEUE_FROM_END = 4;

    protected final int MUSIC_QUEUE_CLEAN_ADD_QUEUE_FROM_END = 5;

    protected final int MUSIC_QUEUE_NEXT_ADD_QUEUE_FROM_END = 6;

    // 즐겨찾기 추가 메뉴 index.
    protected final int MUSIC_ADD_TO_FAVORITE = 10;

    // 화면 이동 정의.
    protected final int GO_TO_ABOUT = 11;
    protected final int GO_TO_ARTIST = 12;
    protected final int GO_TO_BIO = 13;

    /**
     * Kept above MUSIC_ADD_TO_FAVORITE so onClick routes it to the playlist branch rather than the
     * queue branch.
     */
    protected final int MUSIC_ADD_TO_PLAYLIST = 14;

    private boolean isQueueFromEndMenuVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 인텐트가 없는 경우 예외처리. 작성.
        if(getIntent() == null) {
            finish();
            return;
        }
        // 기존 넘어온 데이터 처리 코드
        String fileName = getIntent().getStringExtra(PATH);
        mTr = null;

        // A null result ends the activity before any layout is inflated, so the code after this
        // can rely on mTr being set.
        mTr = Utils.Companion.readTextFile(fileName, mTr, AppleMusicModeItem.class);

        if(mTr == null) {
            finish();
            return;
        }

        // 화면의 요소 초기화.
        setContentView(R.layout.activity_listview_select);

        mPbLoading = findViewById(R.id.pb_loading);

        TextView title = findViewById(R.id.tv_title);
        title.setText(getString(R.string.option));

        TextView tvApply = findViewById(R.id.tv_apply_btn);
        TextView tvCancel = findViewById(R.id.tv_cancel_btn);
        ImageView ivClose = findViewById(R.id.iv_popup_close);

        tvApply.setText(R.string.confirm);
        tvCancel.setText(R.string.close);

        tvApply.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        ivClose.setOnClickListener(this);

        // Must run before getInfo, because setOptMenuStr calls mAdapter.notifyDataSetChanged and
        // mAdapter is created here.
        initList();

        // 초기 작업 시작.
        getInfo();
    }

    @Override
    protected void init() {

    }

    // 초기 모드 설정 함수.
    public void setOptMenu(boolean isFavorite, boolean isUserMode, String title) {
        mIsFavorite = isFavorite;

        mIsUserMode = isUserMode;

        setOptMenuStr();
    }

    // 화면 출력에 필요한 텍스트 선언
    public void setOptMenuStr() {
        mMenuArr.clear();

        String[] arr = getResources().getStringArray(R.array.more);

        for (int i=0; i<4; i++) {
            int arrIndex = i;
            int menuIndex = i;
            if (i > 3) {
                arrIndex = 7;
                menuIndex = 10;
            }
            mMenuArr.add(new SelectPopupItem(arr[arrIndex], menuIndex));
        }

        // Appended after the loop, so it sits at row 4 with menu index 14.
        mMenuArr.add(new SelectPopupItem(mContext.getString(R.string.music_play_add_to_playlist), MUSIC_ADD_TO_PLAYLIST));

        // 화면에 출력.
        mAdapter.notifyDataSetChanged();
    }

    // 스크롤뷰 선언.
    private void initList() {

        mRvList = findViewById(R.id.rv_select_content_list);
        ((FastScrollRecyclerView) mRvList).setFlingScrollMove(false);
        mRvList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        mAdapter = new MusicSelectAdapter(this);
        mAdapter.setData(mMenuArr);
        mRvList.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        // Only the apply button with an in-range selection acts here; cancel, close and an invalid
        // mIndex fall through to finish.
        if (v.getId() == R.id.tv_apply_btn && mIndex != -1 && mMenuArr.size() > mIndex) {

            int idx = mMenuArr.get(mIndex).getMenuIndex();  // 선택된 메뉴의 index를 저장

            // Example: selecting the second row gives idx 1 (MUSIC_QUEUE_CLEAN_ADD), which sets
            // queue_type to 12 and sends mTrackArr with -1 as the last argument.
            if (idx <= MUSIC_ADD_TO_FAVORITE) {    // 메뉴 선택시 큐에 추가 및 바로 재생하는 코드 진입.

                // This default of 13 stays for any idx up to 10 that the switch does not list.
                int queue_type = 13;

                switch (idx) {
                    case MUSIC_QUEUE_LAST_ADD: {
                        queue_type = 13;
                    } break;
                    case MUSIC_QUEUE_CLEAN_ADD: {
                        queue_type = 12;
                    } break;
                    case MUSIC_QUEUE_DIRECT_ADD: {
                        queue_type = 15;
                    } break;
                    case MUSIC_QUEUE_NEXT_ADD: {
                        queue_type = 16;
                    } break;
                    case MUSIC_QUEUE_ADD_QUEUE_FROM_END:
                        queue_type = 15;
                        break;
                    case MUSIC_QUEUE_CLEAN_ADD_QUEUE_FROM_END:
                        queue_type = 12;
                        break;
                    case MUSIC_QUEUE_NEXT_ADD_QUEUE_FROM_END:
                        queue_type = 13;
                        break;
                }

                if(mTrackArr != null) {
                    Utils.Companion.sendTrackPlay(mContext, mTrackArr, queue_type, -1);
                }

            }

            // The playlist branch returns without finishing; the activity closes only when the
            // checkPlaylistAdd listener calls onFinish, and it stays open if mTrackArr is empty.
            if (idx == MUSIC_ADD_TO_PLAYLIST) {
                if(mTrackArr != null && mTrackArr.size() > 0) {
                    // 재생목록에 추가 팝업 보내기.
                    Utils.Companion.checkPlaylistAdd(mContext, mTrackArr, new Utils.Companion.OnListener() {
                        @Override
                        public void onFinish() {
                            MusicGroupOptionActivity.this.finish();
                        }
                    });
                }
                return;
            }
        }

        // Reached after a queue action and for every other button, so sending tracks for play also
        // closes the popup.
        finish();
    }

    // 음악 데이터 받는 함수 선언.
    private void getInfo() {

        if(mTr == null || mTr.getLibrarys() == null || mTr.getLibrarys().getData() == null || mTr.getLibrarys().getData().size() <= 0) {
            setOptMenuStr();

            if(mTr.getSongs() != null && mTr.getSongs().getData() != null) {
                mTrackArr = mTr.getSongs().getData();
            } else {
                finish();
                return;
            }
        } else {
            // 네트워크 로딩창 켬.
            onRequestLoading(true);

            // 라이브러리 곡 정보 요청.
            AppleMusicCall.Companion.getLibrarySongsInfo(mContext, mTr.getLibrarys().getData(), new AppleMusicCall.Companion.OnCallNetworkListener() {
                @Override
                public void onSuccess(Object obj) {
                    onRequestLoading(false);

                    AppleMusicDataResponse res = (AppleMusicDataResponse) obj;

                    if(res == null || res.getData() == null) {
                        finish();
                        return;
                    }
                    // Replaces the track list with the fetched data before rebuilding the menu, so
                    // the apply button acts on the returned songs.
                    mTrackArr = res.getData();

                    setOptMenuStr();
                }

                @Override
                public void onFail() {
                    onRequestLoading(false);
                    finish();
                }
            });
        }
    }

    /**
     * Keeps mNetworkRequesting in step with the progress bar's visibility.
     */
    protected void onRequestLoading(boolean enabled) {
        if (enabled) {
            mNetworkRequesting = true;
            mPbLoading.setVisibility(View.VISIBLE);
        } else {
            mNetworkRequesting = false;
            mPbLoading.setVisibility(View.GONE);
        }
    }

    /***************************/
    /* inner class MusicSelectAdapter  */
    /***************************/
    public class MusicSelectAdapter extends RecyclerView.Adapter<MusicSelectAdapter.ViewHolder> {
        private Context mContext;
        private ArrayList<SelectPopupItem> mArr;

        public MusicSelectAdapter(Context context) {
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_listview_item, parent, false);
            return new ViewHolder(view);
        }

        public void setData(ArrayList<SelectPopupItem> arr) {
            // Keeps the caller's list reference, so later changes to that list show up after a
            // notify call.
            mArr = arr;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mArr != null ? mArr.size() : 0;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            SelectPopupItem menuItem = mArr.get(position);

            // The selected row gets the main color, the selected icon state and focus; other rows
            // are reset to white and unselected because recycled holders keep their earlier state.
            if (mIndex == position) {
                holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.main_color));
                holder.ivSelect.setSelected(true);
                holder.itemView.requestFocus();
            } else {
                holder.tvTitle.setTextColor(Color.WHITE);
                holder.ivSelect.setSelected(false);
            }

            holder.tvTitle.setText(menuItem.getTitle());
        }

        /***************************/
        /* inner class ViewHolder  */
        /***************************/
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView ivSelect;
            public TextView tvTitle;

            public ViewHolder(View view) {
                super(view);
                ivSelect = view.findViewById(R.id.iv_select);
                tvTitle = view.findViewById(R.id.tv_title);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the tapped row as the selection, and the full rebind moves the
                        // highlight; getAdapterPosition can return -1 while the adapter updates,
                        // which the -1 check in onClick skips.
                        mIndex = getAdapterPosition();

                        MusicSelectAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
