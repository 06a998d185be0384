/*
 * Loads orders for one status page by page and shows them in a list with loading, empty,
 * network-error and exception states. loadDatas sends the status and mPage. Each MyResponseHandler
 * remembers the page it asked for and applies a success only while that page still equals mPage:
 * page 1 replaces the list, later pages append. Failures roll mPage back so the next load-more
 * retries the same page. Setup, a reload broadcast and a tap on any status view all ask the list
 * for a full reload through tryLoadAll.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.api.Tongcheng;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Order;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ReceiverManager;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.MBSmoothProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OrderListFragment extends BaseFragment implements View.OnTouchListener {
    /**
     * Read from the "status" argument, defaulting to 1, and sent as the status request parameter.
     */
    private int mStatus;
    /**
     * Page number, starting at 1, of the request in flight or the next one. loadMore increments it
     * before requesting, and failures on later pages decrement it.
     */
    private int mPage = 1;
    private MBListView mListView;
    /**
     * Shared by the fragment and its adapter; setOrders may replace it with the parsed list
     * itself.
     */
    private List<Order> mOrders = new ArrayList<Order>();
    private OrderAdapter mAdapter;
    private View mStatusView;
    public MBSmoothProgressView progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_list_fragment, container, false);
        return view;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the status as soon as arguments are set; args must not be null here.
        mStatus = args.getInt("status", 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mStatusView = getView().findViewById(R.id.status_order);
        // The status views consume touches and reload on finger-up, so the empty and error views
        // act as retry buttons.
        mStatusView.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatusView.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatusView.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatusView.findViewById(R.id.status_exception).setOnTouchListener(this);
        ViewUtils.statusLoading(mStatusView);
        mListView = (MBListView) getView().findViewById(R.id.order_list);
        mListView.setEmptyView(mStatusView);
        progressView = (MBSmoothProgressView) getView().findViewById(R.id.progress_view);
        mListView.setProgressView(progressView);
        mAdapter = new OrderAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);
        // 加载更多
        mListView.setMBLoadAction(new MBListView.MBLoadAction() {
            @Override
            public void loadMore() {
                // Incremented before the request, so a failure on this page can roll it back.
                mPage++;
                loadDatas(false);
            }

            @Override
            public void loadAll() {
                mListView.setDownMode(MBListView.PULL_AUTO);
                loadDatas(true);
            }
        });

        // Reloads when OrderDetailActivity broadcasts after a successful cancel.
        mReceiverManager.registerReceiver("ACTION_RELOAD_SIGHT_ORDER_LIST");
        mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {
            @Override
            public void onReceive(Intent intent) {
                if ("ACTION_RELOAD_SIGHT_ORDER_LIST".equals(intent.getAction())) {
                    mListView.tryLoadAll();
                }
            }
        });
        mListView.tryLoadAll();
    }

    /**
     * isNew resets to page 1. Each request carries its own page number in its handler, so a
     * response that arrives late can be recognised and dropped.
     */
    private void loadDatas(boolean isNew) {
        if (isNew) {
            mPage = 1;
        }
        ViewUtils.statusLoading(mStatusView);
        Params params = new Params(getActivity());
        params.put("status", String.valueOf(mStatus));
        params.put("page", String.valueOf(mPage));
        HTTPREQ.ORDER_LIST.execute("", params, new MyResponseHandler(getActivity(), mPage));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch is consumed, since both branches return true, but only ACTION_UP triggers a
        // reload, so one tap reloads once.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mListView.tryLoadAll();
            return true;
        }
        return true;
    }

    private class MyResponseHandler extends MBJsonHttpResponseHandler {

        private int page;

        public MyResponseHandler(Context context, int page) {
            super(context);
            this.page = page;
        }

        @Override
        protected void onMBRequestSuccess(JSONObject response) {
            super.onMBRequestSuccess(response);
            // Example: page 2 is loading when a reload resets mPage to 1. The late page-2 response
            // has page 2, which is not 1, so it is ignored. The activity check skips responses
            // that arrive after the fragment is detached.
            if (getActivity() != null && page == mPage) {
                ViewUtils.statusEmpty(mStatusView);
                List<Order> orders = PojoParser.parseOrders(response.toString());
                // A null or empty result shows the no-more footer; setOrders and addOrders treat
                // null as an empty list.
                boolean mNoMore = (orders == null || orders.size() == 0);
                if (mNoMore) {
                    mListView.showFooterNoMore();
                } else {
                    mListView.hideFooterView();
                }
                if (mPage <= 1) {
                    mAdapter.setOrders(orders);
                } else {
                    mAdapter.addOrders(orders);
                }
                // 如果是PAD，加载更多
                if (!mNoMore && page == 1 && DeviceUtil.isPad(getActivity())) {
                    mListView.tryLoadMore();
                }
            }
        }

        @Override
        public void onMBRequestFailure(JSONObject response) {
            super.onMBRequestFailure(response);
            // Rolls back only for the current page beyond 1. For example, if page 3 fails while
            // mPage is 3, mPage becomes 2 and the next loadMore asks for page 3 again. A failed
            // page 1 leaves mPage at 1.
            if (page > 1 && page == mPage) {
                mPage--;
            }
            ViewUtils.statusException(mStatusView);
        }

        @Override
        protected void onMBRequestFinish() {
            super.onMBRequestFinish();
            // Ends the list's loading state for every response that reaches finish, stale ones
            // included.
            mListView.completeLoad();
        }

        @Override
        protected void onMBRequestError() {
            super.onMBRequestError();
            // Same rollback rule as for failures, followed by the network-error state.
            if (page > 1 && page == mPage) {
                mPage--;
            }
            OrderListFragment.this.onNetworkError();
            ViewUtils.statusNetworkError(mStatusView);
        }

        @Override
        protected void onMBRequestException() {
            super.onMBRequestException();
            if (page > 1 && page == mPage) {
                mPage--;
            }
            ViewUtils.statusException(mStatusView);
        }
    }


    public class OrderAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return mOrders == null ? 0 : mOrders.size();
        }

        public void setOrders(List<Order> list) {
            mOrders = list == null ? new ArrayList<Order>() : list;
            notifyDataSetChanged();
        }

        public void addOrders(List<Order> list) {
            // A null page adds nothing but still notifies the list.
            mOrders.addAll(list == null ? new ArrayList<Order>() : list);
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Recycles convertView through the ViewHolder tag, so the findViewById lookups run
            // only when a row is first inflated.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_order, parent, false);
                holder = new ViewHolder();
                holder.date = (TextView) view.findViewById(R.id.date);
                holder.price = (TextView) view.findViewById(R.id.price);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.status = (TextView) view.findViewById(R.id.order_status);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Order o = mOrders.get(position);
            holder.name.setText(o.getSceneryName());
            // Shows only the text before the first space of the creation date.
            holder.date.setText(o.getCreateDate().split(" ")[0]);
            holder.price.setText(o.getPrice() + "元");
            holder.status.setText(Tongcheng.getOrderStatusString(o));
            return view;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // List positions count header rows, so the header count is subtracted first. Taps on
            // headers or footers then fall outside the range and are ignored.
            position -= mListView.getHeaderViewsCount();
            if (position >= 0 && position < mOrders.size()) {
                Order o = mOrders.get(position);
                Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                // No write_db extra is sent, so the detail screen uses its default of false.
                intent.putExtra("serial_id", o.getSerialId());
                startActivity(intent);
            }
        }

        class ViewHolder {
            public TextView status;
            public TextView date;
            public TextView price;
            public TextView name;
        }
    }
}
