/*
 * Shows a paged list of restaurants fetched with the FAVORITE_STORE request. onActivityCreated
 * wires the status views, the MBListView and the adapter, and the list's load actions call
 * loadDatas, which sends a request for the page held in mPage. MyResponseHandler keeps the page it
 * was created for and drops any reply whose page no longer matches mPage. A matching reply
 * replaces the adapter's rows on page 1 and appends them on later pages. Failures roll mPage back
 * so the next load-more asks for the same page again, and touching a status view or resuming the
 * fragment requests a full reload.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Restaurant;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.MBSmoothProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RestaurantFavListFragment extends BaseFragment
    implements View.OnTouchListener
{
    /**
     * Built in onActivityCreated and used both as the list's adapter and as its item-click
     * listener.
     */
    private RestaurantFavListAdapter mAdapter;
    private MBListView mListView;
    /**
     * Page number of the newest request, starting at 1; loadMore raises it before sending,
     * loadDatas(true) resets it to 1, and the handlers lower it again when a later page fails.
     */
    private int mPage = 1;

    /**
     * Holds the loading, empty, network-error and exception views; it is set as the list's empty
     * view, and ViewUtils switches which state it shows.
     */
    private View mStatus;
    public MBSmoothProgressView progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fav_list_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mStatus = getView().findViewById(R.id.status_fav);
        // All four status views share this fragment as touch listener, so lifting a finger on
        // whichever one is showing retries the load.
        mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
        ViewUtils.statusLoading(mStatus);

        mListView = (MBListView) getView().findViewById(R.id.fav_list);
        mListView.setEmptyView(mStatus);

        progressView = (MBSmoothProgressView) getView().findViewById(R.id.progress_view);
        mListView.setProgressView(progressView);
        
        mAdapter = new RestaurantFavListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);
        // loadMore fetches the next page and keeps the rows already shown; loadAll starts over
        // from page 1.
        mListView.setMBLoadAction(new MBListView.MBLoadAction() {

            @Override
            public void loadMore()
            {
                // Incremented before loadDatas so the new handler is built with the new page, e.g.
                // after page 2 is shown mPage becomes 3 and the request and handler both use 3.
                mPage++;
                loadDatas(false);
            }

            @Override
            public void loadAll()
            {
                mListView.setDownMode(MBListView.PULL_AUTO);
                loadDatas(true);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Requests a full reload each time the fragment resumes, so the list is fetched again even
        // when rows are already shown.
        mListView.tryLoadAll();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            mListView.tryLoadAll();
        }
        // Returning true consumes every touch event on the status views, not only ACTION_UP.
        return true;
    }

    /**
     * isNew true restarts paging at page 1; false sends whatever page mPage already holds.
     */
    private void loadDatas(boolean isNew)
    {
        if (isNew)
        {
            mPage = 1;
        }
        ViewUtils.statusLoading(mStatus);
        Params params = new Params(getActivity());
        params.put("page", mPage);
        // The same latitude and longitude strings go with every request, whatever the device
        // location is.
        params.put("lat", "30.25314");
        params.put("lng", "120.07715");
 
        // The handler captures mPage as it is now, which lets it recognise replies that arrive
        // after the page has changed.
        HTTPREQ.FAVORITE_STORE.execute("", params,
                new MyResponseHandler(getActivity(), mPage));
    }

    public class RestaurantFavListAdapter extends BaseAdapter
        implements AdapterView.OnItemClickListener
    {
        /**
         * Null until setFavs first runs; getCount reports 0 for null, so the empty status view
         * shows.
         */
        private List<Restaurant> mRestaurants;

        @Override
        public int getCount()
        {
            return mRestaurants == null ? 0 : mRestaurants.size();
        }

        public void setFavs(List<Restaurant> restaurants)
        {
            // A null result is stored as an empty list, so later addFavs calls have a list to
            // append to.
            mRestaurants = restaurants == null ? new ArrayList<Restaurant>() : restaurants;
            notifyDataSetChanged();
        }

        public void addFavs(List<Restaurant> restaurants)
        {
            // Needs setFavs to have run first, because mRestaurants starts as null; a null page is
            // treated as no rows.
            mRestaurants.addAll(restaurants == null ? new ArrayList<Restaurant>() : restaurants);
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position)
        {
            return mRestaurants.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_restaurant,
                        parent, false);
                ViewHolder holder = new ViewHolder();
                {
                    holder.photo = (ImageView) view.findViewById(R.id.photo);
                    holder.name = (TextView) view.findViewById(R.id.name);
                    holder.star = (ImageView) view.findViewById(R.id.star);
                    holder.distance = (TextView) view.findViewById(R.id.distance);
                    holder.average = (TextView) view.findViewById(R.id.average);
                    holder.category = (TextView) view.findViewById(R.id.category);
                }
                view.setTag(holder);
            }
            Restaurant restaurant = mRestaurants.get(position);
            // The holder is read back from the tag for new and recycled rows alike, since a new
            // row gets its tag just above.
            ViewHolder holder = (ViewHolder) view.getTag();
            {
                // The suffix is appended to food_image before loadPhoto, so the request is for
                // that form of the image.
                loadPhoto(holder.photo, restaurant.food_image + "!215x215.jpg");
                holder.name.setText(restaurant.name);
                setStar(holder, Double.valueOf(restaurant.star));
                holder.distance.setText(restaurant.getDistance());
                // A price of 0 shows the unknown-average text; any other price is appended after
                // the prefix, e.g. 60 gives "人均60".
                if ( restaurant.price==0 ){
                    holder.average.setText("人均未知");
                }else{
                    holder.average.setText("人均"+restaurant.price);
                }
                holder.category.setText(restaurant.category);
            }
            return view;
        }

        /**
         * Picks one of six icons by whole-star band: 3.5 gives star_icon_3, anything below 1
         * (negatives included) gives star_icon_0, and 5 or more gives star_icon_5.
         */
        private void setStar(ViewHolder holder, double rate)
        {
            if (rate < 1)
            {
                holder.star.setImageResource(R.drawable.star_icon_0);
            }
            else if (rate < 2)
            {
                holder.star.setImageResource(R.drawable.star_icon_1);
            }
            else if (rate < 3)
            {
                holder.star.setImageResource(R.drawable.star_icon_2);
            }
            else if (rate < 4)
            {
                holder.star.setImageResource(R.drawable.star_icon_3);
            }
            else if (rate < 5)
            {
                holder.star.setImageResource(R.drawable.star_icon_4);
            }
            else
            {
                holder.star.setImageResource(R.drawable.star_icon_5);
            }
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            // Adapter positions exclude header rows, so the header count is subtracted; with one
            // header, a tap on it gives -1 and is ignored by the check below.
            position -= mListView.getHeaderViewsCount();
            if (position < 0 || position >= mRestaurants.size())
                return;
            Restaurant restaurant = mRestaurants.get(position);

            Intent intent = new Intent(getActivity(), RestaurantDetailActivity.class);
            intent.putExtra("restaurant_id", restaurant.restaurant_id);
            intent.putExtra("name", restaurant.name);
            startActivity(intent);
        }

        class ViewHolder
        {
            public ImageView photo;
            public TextView name;
            public ImageView star;
            public TextView distance;
            public TextView average;
            public TextView category;
        }
    }

    private class MyResponseHandler extends MBJsonHttpResponseHandler
    {
        /**
         * The page this request was sent for, compared with mPage to spot outdated replies.
         */
        private int page;

        public MyResponseHandler(Context context, int page)
        {
            super(context);
            this.page = page;
        }

        @Override
        protected void onMBRequestSuccess(JSONObject response)
        {
            super.onMBRequestSuccess(response);
            // The fragment may already be detached when the reply arrives; without an activity
            // there is nothing to update.
            if (getActivity() == null)
                return;
            // A newer request has changed mPage since this one was sent, so this reply is dropped.
            if (mPage != page)
                return;

            // Only the empty state is selected here; the status view is visible only while the
            // adapter has no rows.
            ViewUtils.statusEmpty(mStatus);
            List<Restaurant> restaurants = PojoParser.parseRestaurant(response.toString());
            // An empty or unparsable page counts as the end of the list.
            if (restaurants == null || restaurants.size() == 0)
                mNoMore = true;
            else
                mNoMore = false;

            // 没有更多数据的时候，提示用户
            if (mNoMore)
                mListView.showFooterNoMore();
            else
                mListView.hideFooterView();

            // 第一页则替换数据，否则追加
            if (mPage > 1)
            {
                // mPage equals page here because of the check above, so this tests whether the
                // reply is for a later page.
                mAdapter.addFavs(restaurants);
            }
            else
            {
                mAdapter.setFavs(restaurants);
            }

            // On a tablet, a first page that has rows triggers the next page at once instead of
            // waiting for the user to scroll.
            if ( !mNoMore && page == 1 && DeviceUtil.isPad(getActivity()) ){
                mListView.tryLoadMore();
            }

        }

        @Override
        public void onMBRequestFailure(JSONObject response)
        {
            super.onMBRequestFailure(response);
            // Rolls a failed later page back, e.g. mPage 3 becomes 2, so the next loadMore asks
            // for 3 again; page 1 is never lowered.
            if (mPage == page && page > 1)
                mPage--;
            ViewUtils.statusException(mStatus);
        }

        @Override
        protected void onMBRequestFinish()
        {
            super.onMBRequestFinish();
            // Runs after success and after failure alike, ending the list's loading state.
            mListView.completeLoad();
        }

        @Override
        protected void onMBRequestError()
        {
            super.onMBRequestError();
            if (mPage == page && page > 1)
                mPage--;
            onNetworkError();
            ViewUtils.statusNetworkError(mStatus);
        }

        @Override
        protected void onMBRequestException()
        {
            super.onMBRequestException();
            if (mPage == page && page > 1)
                mPage--;
            ViewUtils.statusException(mStatus);
        }
    }
}
