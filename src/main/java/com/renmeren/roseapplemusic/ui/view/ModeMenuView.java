/*
 * Wraps a vertical RecyclerView menu of ModeItem entries and relays item selections to a
 * caller-supplied listener. init inflates the layout and builds a ModeMenuAdapter wired to
 * adapterListener. The fragment-taking setData then attaches that adapter to the list, and adapter
 * callbacks are forwarded to the public listener field. Focus is steered by a focused position in
 * the adapter and by allowing or blocking focus on the list's children.
 */
package com.renmeren.roseapplemusic.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.roseapplemusic.R;
import com.renmeren.roseapplemusic.data.ModeItem;
import com.renmeren.roseapplemusic.ui.adapter.ModeMenuAdapter;
import com.renmeren.roseapplemusic.ui.fragment.TabMainBaseFragment;

import java.util.ArrayList;

public class ModeMenuView extends RelativeLayout {
    private String TAG = ModeMenuView.class.getSimpleName();
    private Context mContext;
    private RecyclerView mRv;
    private ModeMenuAdapter mAdapter;
    public ModeMenuListener listener;
    private TabMainBaseFragment mModeFg;

    /**
     * Unlike the (Context, AttributeSet) constructor, this one and the three-argument one do not
     * run init, so mAdapter and mRv stay null and the null-guarded methods below do nothing.
     */
    public ModeMenuView(Context context) {
        super(context);
    }

    public ModeMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ModeMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init(Context context){
        mContext = context;

        // adapterListener is already set here, because field initializers run before the
        // constructor body calls init.
        mAdapter = new ModeMenuAdapter(mContext, adapterListener);
        // attachToRoot true adds the inflated layout as children of this view, which is what lets
        // findViewById below find rv_list.
        LayoutInflater.from(mContext).inflate(R.layout.cus_featured_menu, this, true);

        mRv = findViewById(R.id.rv_list);
        mRv.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Only this overload stores the fragment and calls setAdapter; the two-argument overload just
     * refreshes the adapter's data.
     */
    public void setData(ArrayList<ModeItem> items, int index, TabMainBaseFragment fg){
        if(mAdapter != null) {
            mModeFg = fg;
            mAdapter.setData(items, index);
            mRv.setAdapter(mAdapter);
        }
    }

    public void setData(ArrayList<ModeItem> items, int index){
        if(mAdapter != null) {
            mAdapter.setData(items, index);
        }
    }

    public void setVisible(int visible) {
        if(mRv != null) mRv.setVisibility(visible);
        if(mAdapter != null) mAdapter.setFocusPosition(-1);
    }

    public TabMainBaseFragment getModeFg(){
        return mModeFg;
    }

    public ModeMenuAdapter getAdapter(){
        return mAdapter;
    }

    public boolean isInit(){
        // Counts as initialised only once the adapter holds at least one item.
        if(mAdapter != null && mAdapter.getItemCount() != 0) return true;
        else return false;
    }

    @Override
    public void setFocusable(boolean focusable) {
        if(mRv != null) {
            // FOCUS_BEFORE_DESCENDANTS lets the list take focus and then hand it to rows;
            // FOCUS_BLOCK_DESCENDANTS keeps every row from getting focus.
            if (focusable)
                mRv.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
            else
                mRv.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
    }

    public void setFocusPosition(int position){
        if(mAdapter != null) {
            mAdapter.setFocusPosition(position);
            // A full rebind is needed because both the previously focused row and the new one must
            // redraw.
            mAdapter.notifyDataSetChanged();
        }
    }

    public ModeMenuListener getListener(){
        return listener;
    }

    ModeMenuAdapter.onItemClickListener adapterListener = new ModeMenuAdapter.onItemClickListener() {
        @Override
        public void onSelectMenu(int index) {
            if(listener != null) listener.onSelectMenu(index);
        }
    };

    public interface ModeMenuListener{
        void onSelectMenu(int index);
    }
}
