/*
 * Shows a paged list of hotel orders filtered by the "status" argument, fetching each page over
 * HTTP and replacing or appending rows as responses arrive. The list view's load callbacks drive
 * loadDatas: loadAll restarts at page 1, while loadMore raises mPage first. Each MyResponseHandler
 * remembers the page it asked for and compares it with the shared mPage, so a success for a page
 * that is no longer current is ignored and a failed later page rolls mPage back. Tapping the
 * status panel or receiving the reload broadcast reloads from page 1. Tapping a row opens the
 * detail screen for that order's serial id.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.HotelOrder;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ReceiverManager;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.MBSmoothProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HotelOrderListFragment extends BaseFragment implements View.OnTouchListener {
    // fields
    private int mStatus;
    private OrderAdapter mAdapter;
    private MBListView mListView;
    public MBSmoothProgressView progressView = null;
    /**
     * Current page, starting at 1; shared with every pending MyResponseHandler for its
     * current-page checks.
     */
    private int mPage = 1;
    /**
     * Backing list read directly by OrderAdapter; setOrders replaces it and addOrders appends to
     * it.
     */
    private List<HotelOrder> mOrders = new ArrayList<HotelOrder>();
    /**
     * Panel holding the loading, empty, network-error and exception states; it is also the list's
     * empty view.
     */
    private View mStatusView;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // Falls back to status 1 when the bundle has no "status" entry; a null bundle would throw
        // here.
        mStatus = bundle.getInt("status", 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_list_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView returned the inflated layout.
        mStatusView = getView().findViewById(R.id.status_order);
        ((ImageView) mStatusView.findViewById(R.id.status_empty_order_icon)).setImageResource(R.drawable.icon_no_hotel);
        ((TextView) mStatusView.findViewById(R.id.status_empty_order_title)).setText("\u6700\u8fd1\u6ca1\u6709\u9884\u8ba2\u4fe1\u606f \u2299o\u2299");
        // Every state of the panel shares the same touch listener, so tapping it in any state
        // retries through onTouch.
        mStatusView.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatusView.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatusView.findViewById(R.id.status_network_error).setOnTouchListener(this); // retry
        mStatusView.findViewById(R.id.status_exception).setOnTouchListener(this); // retry
        ViewUtils.statusLoading(mStatusView);

        mListView = (MBListView) getView().findViewById(R.id.order_list);
        // The status panel is shown only while the adapter reports zero rows.
        mListView.setEmptyView(mStatusView);

        progressView = (MBSmoothProgressView) getView().findViewById(R.id.progress_view);
        mListView.setProgressView(progressView);

        mAdapter = new OrderAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);
        mListView.setMBLoadAction(new MBListView.MBLoadAction() {

            @Override
            public void loadMore() {
                // Raised before the request so the handler captures the new page number; the
                // failure handlers undo it.
                mPage++;
                loadDatas(false);
            }

            @Override
            public void loadAll() {
                mListView.setDownMode(MBListView.PULL_AUTO);
                loadDatas(true);
            }

        });

        // A broadcast with this action reloads the list from page 1.
        mReceiverManager.registerReceiver("ACTION_RELOAD_HOTEL_ORDER_LIST");
        mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {

            @Override
            public void onReceive(Intent intent) {
                mListView.tryLoadAll();
            }
        });

        mListView.tryLoadAll();
    }

    /**
     * Binds rows straight from the fragment's mOrders; getItem returns null, so callers must index
     * mOrders themselves.
     */
    public class OrderAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return mOrders == null ? 0 : mOrders.size();
        }

        public void setOrders(List<HotelOrder> orders) {
            // A null result becomes an empty list so getCount and later addOrders calls keep
            // working.
            mOrders = (orders == null ? new ArrayList<HotelOrder>() : orders);
            notifyDataSetChanged();
        }

        public void addOrders(List<HotelOrder> orders) {
            // addAll would throw on null, so a null page is treated as empty.
            mOrders.addAll(orders == null ? new ArrayList<HotelOrder>() : orders);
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

        class ViewHolder {

            public TextView cDate;
            public TextView aDate;
            public TextView price;
            public TextView name;
            public TextView status;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Views are inflated and looked up only when there is no recycled row, then reached
            // through the holder tag.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_hotel_order, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.cDate = (TextView) view.findViewById(R.id.creat_date);
                holder.aDate = (TextView) view.findViewById(R.id.arrive_date);
                holder.price = (TextView) view.findViewById(R.id.price);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.status = (TextView) view.findViewById(R.id.order_status);
                view.setTag(holder);
            }
            HotelOrder order = mOrders.get(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.name.setText(order.getHotel_name());
            holder.status.setText(order.getHotelOrderStatutsString());
            String cDate = order.getCreate_date();
            // Only the text before the first space is shown: a value "A B" displays as "A". Null
            // or empty dates skip the set.
            if (!TextUtils.isEmpty(cDate))
                holder.cDate.setText("\u4e0b\u5355\u65e5\u671f" + cDate.split(" ")[0]);
            String aDate = order.getArrive_date();
            if (!TextUtils.isEmpty(aDate))
                holder.aDate.setText("\u5165\u4f4f\u65e5\u671f" + aDate.split(" ")[0]);
            holder.price.setText(order.getPrice() + "\u5143");
            return view;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // List positions include header rows; with one header, position 1 maps to index 0.
            // Taps on headers or beyond the orders fall outside the range and are ignored.
            position = position - mListView.getHeaderViewsCount();
            if (position < 0 || position >= mOrders.size())
                return;
            HotelOrder order = (HotelOrder) mOrders.get(position);
            Intent intent = new Intent(getActivity(), HotelOrderDetailActivity.class);
            intent.putExtra("serial_id", order.getSerial_id());
            startActivity(intent);
        }

    }

    /**
     * newOrder true restarts at page 1; the handler is given mPage as it stands when the request
     * is sent.
     */
    private void loadDatas(boolean newOrder) {
        if (newOrder) {
            mPage = 1;
        }
        ViewUtils.statusLoading(mStatusView);
        Params params = new Params(getActivity());
        params.put("status", String.valueOf(mStatus));
        params.put("page", String.valueOf(mPage));
        HTTPREQ.HOTEL_ORDER_LIST.execute("", params, new MyResponseHandler(getActivity(), mPage));
    }

    private class MyResponseHandler extends MBJsonHttpResponseHandler {

        /**
         * Page number this request asked for.
         */
        private int page;

        public MyResponseHandler(Context context, int page) {
            super(context);
            this.page = page;
        }

        @Override
        protected void onMBRequestSuccess(JSONObject json) {
            super.onMBRequestSuccess(json);
            // ignore responses after detach or for a page that is no longer current
            if (getActivity() == null || page != mPage)
                return;
            // The empty state is visible only if no rows end up in the adapter, since the panel is
            // the list's empty view.
            ViewUtils.statusEmpty(mStatusView);
            List<HotelOrder> orders = PojoParser.parseHotelOrders(json.toString());
            // A null or zero-length page means there is nothing further to load.
            boolean noMore = orders == null || orders.size() == 0;
            if (noMore) {
                mListView.showFooterNoMore();
            } else {
                mListView.hideFooterView();
            }
            // page equals mPage here, so page 1 replaces the rows and any later page appends.
            if (mPage <= 1) {
                mAdapter.setOrders(orders);
            } else {
                mAdapter.addOrders(orders);
            }

            // On a tablet, a non-empty first page immediately triggers the next page.
            if (!noMore && page == 1 && DeviceUtil.isPad(getActivity())) {
                mListView.tryLoadMore();
            }
        }

        @Override
        public void onMBRequestFailure(JSONObject json) {
            super.onMBRequestFailure(json);
            // If this still-current page was beyond 1, mPage steps back so the next loadMore asks
            // for the same page again; for example, page 3 fails, mPage becomes 2, and loadMore
            // requests 3 again.
            if (page == mPage && page > 1)
                mPage--;
            ViewUtils.statusException(mStatusView);
        }

        @Override
        protected void onMBRequestFinish() {
            super.onMBRequestFinish();
            // Ends the list's loading state after the request is done.
            mListView.completeLoad();
        }

        @Override
        protected void onMBRequestError() {
            super.onMBRequestError();
            if (page == mPage && page > 1)
                mPage--;
            // Calls the base fragment's network-error handling before showing the network-error
            // state.
            onNetworkError();
            ViewUtils.statusNetworkError(mStatusView);
        }

        @Override
        protected void onMBRequestException() {
            super.onMBRequestException();
            if (page == mPage && page > 1)
                mPage--;
            ViewUtils.statusException(mStatusView);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a finger lift reloads; returning true consumes every event, including down and
        // move.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mListView.tryLoadAll();
        }
        return true;
    }

}
