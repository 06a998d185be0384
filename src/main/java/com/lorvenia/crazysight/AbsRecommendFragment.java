/*
 * A base fragment for a paged list of Sight recommendations. It inflates the list, asks the
 * subclass for the row adapter, and wires a scroll-end listener that requests the next page. It
 * also registers for three location broadcasts; any of them clears the list and triggers a reload.
 * Subclasses supply loadHots, reloadHots, setLocationView and onCreateAdapter, and they read mPage
 * to know which page to fetch. onCreateView must run before onActivityCreated, because the
 * broadcast handler and the first loadHots call use mAdapter.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvenia.crazysight.model.Sight;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ReceiverManager;
import com.lorvenia.crazysight.util.ViewUtil;
import com.lorvenia.crazysight.widget.ObservableListView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsRecommendFragment extends BaseFragment {

    protected ObservableListView mFakeListView;
    protected RecommendAdapter mAdapter;
    /**
     * The page number starts at 1 for the first loadHots call, and each scroll-triggered load
     * raises it by one.
     */
    protected int mPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = null;
        // Without a parent container no view is built, so mFakeListView and mAdapter stay unset
        // for this fragment.
        if (container == null) {
            return null;
        }
        layout = inflater.inflate(R.layout.abs_recommend_fragment, container, false);
        mFakeListView = (ObservableListView) layout.findViewById(R.id.pull_to_refresh_listview);
        mFakeListView.setListViewListener(mListViewListener);
        // A new adapter is made each time the view is created, and it is attached before the empty
        // view is set.
        mAdapter = onCreateAdapter();
        mFakeListView.setAdapter(mAdapter);
        // The progress layout stands in as the empty view, so it shows while the adapter holds no
        // rows.
        ViewUtil.setEmptyView(getActivity(), mFakeListView, R.layout.empty_progress);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mReceiverManager.registerReceiver("ACTION_CITY_CHANGED");
        mReceiverManager.registerReceiver("ACTION_AREAINFO_CHANGED");
        mReceiverManager.registerReceiver("ACTION_PROVINCE_CHANGED");
        // All three registered actions get the same treatment: refresh the location view, empty
        // the list, then reload.
        mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {

            @Override
            public void onReceive(Intent intent) {
                if ("ACTION_CITY_CHANGED".equals(intent.getAction()) 
                        || "ACTION_PROVINCE_CHANGED".equals(intent.getAction()) 
                        || "ACTION_AREAINFO_CHANGED".equals(intent.getAction())) {
                    MB.print("com.lorvenia.crazysight", "location province name is " + ProfileConstant.getInstance(getActivity()).getProvinceName() + " action is " + intent.getAction());
                    setLocationView();
                    
                    // The list is swapped for a fresh empty one first, so rows from the old
                    // location disappear before reloadHots fills in new ones.
                    mAdapter.setHots(new ArrayList<Sight>());
                    reloadHots();
                }
            }
        });
        loadHots();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected abstract void loadHots();

    protected abstract void setLocationView();

    protected abstract RecommendAdapter onCreateAdapter();
    
    protected abstract void reloadHots();

    private ObservableListView.ListViewListener mListViewListener = new ObservableListView.ListViewListener() {

        @Override
        public void onScrollEnded() {
            //自动加载更多
            if (!mNoMore) {
                // The page is raised before loading. For example, after page 1 is shown, the first
                // scroll end sets mPage to 2 and loadHots fetches page 2. Nothing happens here
                // once mNoMore is true.
                mPage ++;
                mFakeListView.startLoad();
                loadHots();
            }
        }
    };

    /**
     * This adapter only holds the sight list and notifies the view of changes. Row views come from
     * each concrete subclass.
     */
    public abstract class RecommendAdapter extends BaseAdapter {
        public List<Sight> sights = new ArrayList<Sight>();

        public int getCount() {
            // A null list counts as empty, so setHots(null) leaves the list showing zero rows.
            return sights == null ? 0 : sights.size();
        }

        public void setHots(List<Sight> sights) {
            // The caller's list is kept as is, without a copy, so later addHots calls append to
            // that same list object.
            this.sights = sights;
            notifyDataSetChanged();
        }

        public void addHots(List<Sight> sights) {
            this.sights.addAll(sights);
            notifyDataSetChanged();
        }

        public Object getItem(int position) {
            return sights.get(position);
        }

        public long getItemId(int position) {
            // An item's id is just its position.
            return position;
        }
    }

}
