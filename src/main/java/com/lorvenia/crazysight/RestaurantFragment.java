/*
 * Shows a paged list of restaurants from the SIGHT_NEARBY_STORE request, located either by
 * coordinates passed in through setArguments or by Params.putLoc, depending on the mode. The row
 * list lives on the fragment rather than on the adapter, so a view re-created for the same
 * fragment shows earlier rows and skips the first request. MBListView's loadMore and loadAll
 * actions call loadDatas. MyResponseHandler drops outdated replies, replaces the rows on page 1
 * and appends them on later pages, and rolls mPage back when a later page fails. Item taps open
 * RestaurantDetailActivity, and onResume and onPause report the fragment to AVAnalytics.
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

import com.avos.avoscloud.AVAnalytics;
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

public class RestaurantFragment extends BaseFragment
        implements View.OnTouchListener, AdapterView.OnItemClickListener
{

    /**
     * Mode values read from the "mode" argument; a missing key gives 0, which is MODE_NEAR_SIGHT.
     */
    public static final int MODE_NEAR_SIGHT = 0;
    public static final int MODE_NEAR_LOCATION = 1;
    private MBListView mListView;
    private RestaurantAdapter mRestaurantsAdapter;
    public MBSmoothProgressView progressView = null;
    private int mPage = 1;
    private int mMode = MODE_NEAR_SIGHT;
    /**
     * Coordinates from the "sightLat" and "sightLon" arguments, sent only in MODE_NEAR_SIGHT; a
     * missing key leaves 0.0.
     */
    private double lat, lng;
    /**
     * Shared by the adapter and the click handler, and replaced as a whole by setRestaurant.
     */
    private List<Restaurant> mRestaurants = new ArrayList<Restaurant>();
    private View mStatus;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        // Reuses a view the fragment already has instead of inflating a second copy.
        View view = getView();
        if (view == null)
        {
            view = inflater.inflate(R.layout.restaurant_fragment, container, false);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        mStatus = view.findViewById(R.id.status_restaurant);
        mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
        // Starts in the loading state before any request has been sent.
        ViewUtils.statusLoading(mStatus);

        mListView = (MBListView) view.findViewById(R.id.pull_to_refresh_listview);
        mListView.setEmptyView(mStatus);
        progressView = (MBSmoothProgressView) getView().findViewById(R.id.progress_view);
        mListView.setProgressView(progressView);

        mRestaurantsAdapter = new RestaurantAdapter();
        mListView.setAdapter(mRestaurantsAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setMBLoadAction(new MBListView.MBLoadAction() {

            @Override
            public void loadMore()
            {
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
        // Loads only when there are no rows yet; otherwise rows kept in mRestaurants are redrawn
        // without a new request.
        if (mRestaurantsAdapter.isEmpty())
        {
            mListView.tryLoadAll();
        }
        else
        {
            mRestaurantsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the mode and coordinates as the arguments are set, so setArguments needs a non-null
     * Bundle.
     */
    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        mMode = args.getInt("mode");
        lat = args.getDouble("sightLat");
        lng = args.getDouble("sightLon");
    }

    private void loadDatas(boolean isNew)
    {
        if (isNew)
        {
            mPage = 1;
        }
        ViewUtils.statusLoading(mStatus);
        Params params = new Params(getActivity());
        // Any mode other than MODE_NEAR_SIGHT takes its location from Params.putLoc instead of the
        // stored coordinates.
        if (mMode == MODE_NEAR_SIGHT)
        {
            params.put("lat", String.valueOf(lat));
            params.put("lng", String.valueOf(lng));
        }
        else
        {
            params.putLoc(getActivity());
        }
        // The page goes as a string, e.g. "2" for the second page.
        params.put("page", String.valueOf(mPage));
        // The handler captures the current mPage so replies for pages that are no longer current
        // can be ignored.
        HTTPREQ.SIGHT_NEARBY_STORE.execute("", params,
                new MyResponseHandler(getActivity(), mPage));
    }

    public class RestaurantAdapter extends BaseAdapter
    {
        @Override
        public boolean isEmpty()
        {
            // Reports empty for both a null list and one with no rows, which decides whether
            // onActivityCreated requests data.
            return mRestaurants == null || mRestaurants.size() <= 0;
        }

        @Override
        public int getCount()
        {
            return mRestaurants == null ? 0 : mRestaurants.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public void setRestaurant(List<Restaurant> restaurants)
        {
            // A null result becomes an empty list so that addRestaurant can always append to it.
            mRestaurants = restaurants == null ? new ArrayList<Restaurant>() : restaurants;
            notifyDataSetChanged();
        }

        public void addRestaurant(List<Restaurant> restaurants)
        {
            // A null page adds nothing; the list is never null here, since it starts as an empty
            // list and setRestaurant never stores null.
            mRestaurants.addAll(restaurants == null ? new ArrayList<Restaurant>() : restaurants);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            ViewHolder holder = null;
            if (view == null)
            {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_restaurant,
                        parent, false);
                holder = new ViewHolder();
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
            else
            {
                // Recycled rows already carry their holder in the tag, so no lookups are repeated.
                holder = (ViewHolder) view.getTag();
            }
            Restaurant restaurant = mRestaurants.get(position);
            {
                // The suffix is appended to food_image before the photo is loaded.
                loadPhoto(holder.photo, restaurant.food_image + "!215x215.jpg");
                holder.name.setText(restaurant.name);
                setStar(holder, Double.valueOf(restaurant.star));
                holder.distance.setText(restaurant.getDistance());
                // A price of 0 leaves the text blank; otherwise it is wrapped in prefix and
                // suffix, e.g. 45 gives "人均45元".
                if (restaurant.price == 0)
                {
                    holder.average.setText("");
                }
                else
                {
                    holder.average.setText("人均" + restaurant.price + "元");
                }
                holder.category.setText(restaurant.category);
            }

            return view;
        }

        /**
         * Maps the rating to one of six icons by whole-star band, e.g. 2.7 gives star_icon_2 and
         * 5.0 or more gives star_icon_5.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Removes header rows from the position; out-of-range results, such as a tap on a header,
        // are ignored.
        position -= mListView.getHeaderViewsCount();
        if (position < 0 || position >= mRestaurants.size())
            return;
        getApp();
        // The detail screen opens only when CrazySightApplication.sysVersion is at least 14;
        // otherwise the tap has no effect.
        if (CrazySightApplication.sysVersion >= 14)
        {
            Restaurant restaurant = mRestaurants.get(position);

            Intent intent = new Intent(getActivity(), RestaurantDetailActivity.class);
            intent.putExtra("restaurant_id", restaurant.restaurant_id);
            intent.putExtra("name", restaurant.name);
            startActivity(intent);
            // Called right after startActivity, so the transition applies to the detail activity
            // being opened.
            ViewUtils.setEnterTransition(getActivity());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            mListView.tryLoadAll();
        }
        // Returning true consumes the whole touch sequence on the status views.
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getApp();
        // Ends the "restaurant" analytics span begun in onResume, under the same sysVersion
        // condition so the start and end calls stay paired.
        if (CrazySightApplication.sysVersion > 8)
            AVAnalytics.onFragmentEnd("restaurant");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getApp();
        if (CrazySightApplication.sysVersion > 8)
            AVAnalytics.onFragmentStart("restaurant");
    }

    /**
     * Each instance is tied to the page it was built with, which guards against outdated replies
     * and failed pages.
     */
    class MyResponseHandler extends MBJsonHttpResponseHandler
    {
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
            if (getActivity() == null)
                return;
            // A newer request has already changed mPage, so this outdated reply must not overwrite
            // the rows.
            if (page != mPage)
                return;

            ViewUtils.statusEmpty(mStatus);
            List<Restaurant> restaurants = PojoParser.parseRestaurant(response.toString());
            // True when the page parsed to null or held no rows, which marks the end of the list.
            boolean isFalse = (restaurants == null || restaurants.size() == 0);

            // 没有更多数据的时候，提示用户
            if (isFalse)
            {
                mListView.showFooterNoMore();
            }
            else
            {
                mListView.hideFooterView();
            }

            // 第一页则替换数据，否则追加
            if (mPage > 1)
            {
                // page equals mPage here, so this appends rows for any page after the first.
                mRestaurantsAdapter.addRestaurant(restaurants);
            }
            else
            {
                mRestaurantsAdapter.setRestaurant(restaurants);
            }

            // On a tablet, a non-empty first page immediately asks for the next one.
            if (!isFalse && page == 1 && DeviceUtil.isPad(getActivity()))
            {
                mListView.tryLoadMore();
            }

        }

        @Override
        public void onMBRequestFailure(JSONObject response)
        {
            super.onMBRequestFailure(response);
            // Steps back a failed later page so the next loadMore requests it again, e.g. 4 back
            // to 3; page 1 stays 1.
            if (page == mPage && page > 1)
                mPage--;
            // Removes the footer after the failure, before the exception state is shown.
            mListView.hideFooterView();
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
            // Same page rollback as for a failed response, then the network-error state is shown.
            if (page == mPage && page > 1)
                mPage--;
            onNetworkError();
            ViewUtils.statusNetworkError(mStatus);
        }

        @Override
        protected void onMBRequestException()
        {
            super.onMBRequestException();
            if (page == mPage && page > 1)
                mPage--;
            ViewUtils.statusException(mStatus);
        }
    }
}
