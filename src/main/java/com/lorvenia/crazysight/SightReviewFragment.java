/*
 * Shows the paged list of reviews for one sight, whose id and name arrive through setArguments.
 * The list's load actions call loadDatas, which requests a page and hands the result to a
 * MyResponseHandler tagged with that page. The handler feeds ReviewAdapter, which draws rows from
 * the shared mSightReview list. mPage is shared by these paths: loadMore raises it, a full reload
 * resets it to 1, and failed requests roll it back. Touching the status view retries a full load,
 * and the write-comment button opens the comment screen for the same sight.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.enums.ImageSizeRule;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.listener.ImageLoadingAdapter;
import com.lorvenia.crazysight.model.SightReview;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.ImgUrlByRule;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.MBSmoothProgressView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
 * 景点点评内容
 */
public class SightReviewFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener {
    /**
     * Rows shown by ReviewAdapter. It stays null until the first successful load, which replaces
     * it; later pages append to it.
     */
    private List<SightReview> mSightReview;
    private MBListView mListView;
    /**
     * Page number of the most recent request. It starts at 1 and only rises through loadMore.
     */
    protected int mPage = 1;
    private ReviewAdapter mReviewAdapter;
    private long sightId;
    /**
     * Image options for round avatars, cached in memory and on disk. They are built at the end of
     * onActivityCreated.
     */
    private DisplayImageOptions options;
    /**
     * Status view used as the list's empty view. ViewUtils switches it between the loading, empty,
     * network-error and exception states.
     */
    private View mStatus;
    private View mWriteComment;
    private String sightName;
    public MBSmoothProgressView progressView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the fragment's existing root view when there is one, instead of inflating a
        // second layout.
        View rtv = getView();
        if (rtv == null) {
            rtv = inflater.inflate(R.layout.sight_review_fragment, container, false);
        }
        return rtv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();
        mStatus = rootView.findViewById(R.id.status_sight_review);
        // Touching any of the status states retries a full load; see onTouch.
        mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
        ViewUtils.statusLoading(mStatus);
        mWriteComment = rootView.findViewById(R.id.write_comment);
        mWriteComment.setOnClickListener(this);
        mListView = (MBListView) rootView.findViewById(R.id.pull_to_refresh_listview);
        mListView.setEmptyView(mStatus);
        progressView = (MBSmoothProgressView) getView().findViewById(R.id.progress_view);
        mListView.setProgressView(progressView);
        mReviewAdapter = new ReviewAdapter();
        mListView.setAdapter(mReviewAdapter);
        // loadMore fetches the next page and keeps the current rows; loadAll restarts from page 1.
        mListView.setMBLoadAction(new MBListView.MBLoadAction() {
            @Override
            public void loadMore() {
                mPage++;
                loadDatas(false);
            }

            @Override
            public void loadAll() {
                mListView.setDownMode(MBListView.PULL_AUTO);
                loadDatas(true);
            }
        });
        // With no rows yet a full load starts at once; otherwise the retained rows are redrawn.
        if (mReviewAdapter.isEmpty()) {
            mListView.tryLoadAll();
        } else {
            mReviewAdapter.notifyDataSetChanged();
        }
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(50))
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

    }

    /**
     * Reads sightId and sightName as soon as the arguments are set. The bundle must not be null,
     * and a missing sightId reads as 0.
     */
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        sightId = bundle.getLong("sightId");
        sightName = bundle.getString("sightName");
    }

    /**
     * Shows the loading state and requests page mPage of the sight's comments; isNew first resets
     * mPage to 1. The handler records the page it was made for, so its result can later be matched
     * against mPage.
     */
    private void loadDatas(boolean isNew) {
        if (isNew) {
            mPage = 1;
        }
        ViewUtils.statusLoading(mStatus);
        Params params = new Params(getActivity());
        params.put("scenery_id", String.valueOf(sightId));
        params.put("page", String.valueOf(mPage));
        HTTPREQ.GET_SIGHT_COMMENT_LIST.execute("", params, new MyResponseHandler(getActivity(), mPage));
    }

    /**
     * Receives one page of comments. Results and rollbacks apply only while the handler's page
     * still equals mPage, so a response for a page the list has moved past is ignored.
     */
    class MyResponseHandler extends MBJsonHttpResponseHandler {
        private int page = 0;

        public MyResponseHandler(Context context, int page) {
            super(context);
            this.page = page;
        }

        @Override
        protected void onMBRequestSuccess(JSONObject response) {
            super.onMBRequestSuccess(response);
            // The activity check skips the work once the fragment is detached; the page check
            // drops stale responses.
            if (getActivity() != null && page == mPage) {
                ViewUtils.statusEmpty(mStatus);
                List<SightReview> teamList = PojoParser.parseSightReview(response.toString());
                // A null or empty page means there is nothing more, so the footer shows "no more"
                // instead of being hidden.
                boolean mNoMore = teamList != null && teamList.size() > 0 ? false : true;
                if (mNoMore) {
                    mListView.showFooterNoMore();
                } else {
                    mListView.hideFooterView();
                }

                // Page 1 replaces the list, so a reload drops the old rows; later pages append.
                // For example, page 3's rows go after those of pages 1 and 2.
                if (mPage <= 1) {
                    mReviewAdapter.setSightReview(teamList);
                } else {
                    mReviewAdapter.addSightReview(teamList);
                }

                if (!mNoMore) {
                    // On a tablet, a non-empty first page at once starts loading the next page.
                    if (page == 1 && DeviceUtil.isPad(getActivity())) {
                        mListView.tryLoadMore();
                    }
                }

            }
        }

        @Override
        public void onMBRequestFailure(JSONObject response) {
            super.onMBRequestFailure(response);
            // Steps mPage back so the next loadMore asks for the same page again. If page 3 fails,
            // mPage returns to 2 and the following loadMore requests 3 again. Page 1 is never
            // rolled back.
            if (page == mPage && mPage > 1) mPage--;
            ViewUtils.statusException(mStatus);
        }

        @Override
        protected void onMBRequestFinish() {
            super.onMBRequestFinish();
            // Runs after each outcome and ends the list's loading state.
            mListView.completeLoad();
        }

        @Override
        protected void onMBRequestError() {
            super.onMBRequestError();
            // Reports the network error to the fragment, then rolls the page back the same way a
            // failure does.
            SightReviewFragment.this.onNetworkError();
            if (page == mPage && mPage > 1) mPage--;
            ViewUtils.statusNetworkError(mStatus);
        }

        @Override
        protected void onMBRequestException() {
            super.onMBRequestException();
            if (page == mPage && mPage > 1) mPage--;
            ViewUtils.statusException(mStatus);
        }
    }

    /**
     * Lifting a finger on the status view starts a full reload. Returning true consumes the whole
     * gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mListView.tryLoadAll();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Opens the comment screen for this sight, marked as coming from the detail page.
        if (v.getId() == R.id.write_comment) {
            Intent intent = new Intent(getActivity(), SightCommentActivity.class);
            intent.putExtra("sightName", sightName);
            intent.putExtra("sightId", sightId);
            intent.putExtra("isFromDetail", true);
            startActivity(intent);
        }
    }

    /**
     * Adapter over mSightReview. getItem returns null, so rows are read from the list by position.
     */
    public class ReviewAdapter extends BaseAdapter {
        @Override
        public boolean isEmpty() {
            // A null list counts as empty, which onActivityCreated uses to decide whether to load.
            return mSightReview == null || mSightReview.size() <= 0;
        }

        @Override
        public int getCount() {
            return mSightReview == null ? 0 : mSightReview.size();
        }

        public void setSightReview(List<SightReview> sightReviews) {
            // A null page is stored as an empty list, so later appends and counts still work.
            mSightReview = sightReviews == null ? new ArrayList<SightReview>() : sightReviews;
            notifyDataSetChanged();
        }

        public void addSightReview(List<SightReview> sightReviews) {
            // Appends to the existing list, which setSightReview must have created first; a null
            // page adds nothing.
            if (sightReviews == null) sightReviews = new ArrayList<SightReview>();

            mSightReview.addAll(sightReviews);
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

        /**
         * Builds one review row, reusing convertView and its ViewHolder when one is given. Every
         * part that depends on the review is reset or rewritten, because a recycled row still
         * holds the previous review's avatar, text lines and pictures.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View rtv = convertView;
            if (rtv == null) {
                rtv = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_sight_review, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.creatDate = (TextView) rtv.findViewById(R.id.creat_date);
                holder.creator = (TextView) rtv.findViewById(R.id.creator);
                holder.creatorIcon = (ImageView) rtv.findViewById(R.id.creator_icon);
                holder.reviewContent = (TextView) rtv.findViewById(R.id.review_content);
                holder.rate = (ImageView) rtv.findViewById(R.id.rate);
                holder.pictureContainer = (LinearLayout) rtv.findViewById(R.id.comment_picture_container);
                holder.traffic = (TextView) rtv.findViewById(R.id.traffic);
                holder.foodshopping = (TextView) rtv.findViewById(R.id.foodshopping);
                rtv.setTag(holder);
            }

            final SightReview sr = mSightReview.get(position);
            final SightReview.CommentUser userInfo = sr.getUserInfo();

            ViewHolder holder = (ViewHolder) rtv.getTag();
            // The default avatar is set first, so a recycled row never shows the previous author
            // while the new image loads. The "!70x70.jpg" suffix is added to the avatar URL.
            holder.creatorIcon.setImageResource(R.drawable.ic_default_avatar);
            if (!TextUtils.isEmpty(userInfo.getAvatar_url()))
                getApp().imageLoader.displayImage(userInfo.getAvatar_url() + "!70x70.jpg",
                        holder.creatorIcon, options);
            holder.creatDate.setText(sr.getCommentTimeSimple());
            holder.creator.setText(userInfo.getUser_name());
            // Support value 1 shows the recommend icon and 2 the bad icon; any other value leaves
            // the icon as it was.
            switch (sr.getSupport()) {
                case 1:
                    holder.rate.setImageResource(R.drawable.ic_recommend);
                    break;
                case 2:
                    holder.rate.setImageResource(R.drawable.ic_bad);
                    break;
                default:
                    break;
            }
            holder.reviewContent.setText(sr.getCommentContent());
            // The traffic and restaurant lines are hidden when empty; otherwise each is shown
            // after its label.
            if (!TextUtils.isEmpty(sr.getTraffic_info())) {
                holder.traffic.setVisibility(View.VISIBLE);
                holder.traffic.setText("交通住宿: " + sr.getTraffic_info());
            } else {
                holder.traffic.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(sr.getRestaurant_info())) {
                holder.foodshopping.setVisibility(View.VISIBLE);
                holder.foodshopping.setText("餐饮购物: " + sr.getRestaurant_info());
            } else {
                holder.foodshopping.setVisibility(View.GONE);
            }
            String[] pictures = sr.getImage_list();
            Integer[][] image_info_list = sr.getImage_info_list();
            // Pictures are rebuilt on every bind. With none, the container is hidden; otherwise
            // its old children are removed first.
            if (pictures == null || pictures.length == 0) {
                holder.pictureContainer.setVisibility(View.GONE);
            } else {
                holder.pictureContainer.removeAllViews();
                holder.pictureContainer.setVisibility(View.VISIBLE);

                LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
                int imgRule = ImageSizeRule.IMAGE_240_240;
                int columns = 0;
                // image size rule and column count depend on the number of pictures
                switch (pictures.length) {
                    case 1:
                        imgRule = ImageSizeRule.IMAGE_500_4000;
                        columns = 1;
                        break;
                    case 2:
                        imgRule = ImageSizeRule.IMAGE_240_240;
                        columns = 2;
                        break;
                    case 3:
                        imgRule = ImageSizeRule.IMAGE_160_160;
                        columns = 3;
                        break;
                    // Four or more pictures keep the 240 rule and get one column each.
                    default:
                        columns = pictures.length;
                        break;
                }
                int count = 0;
                // Each non-empty URL gets a cell of equal weight. Empty URLs are skipped and take
                // no space.
                for (String url : pictures) {
                    if (!TextUtils.isEmpty(url)) {
                        View layout = mLayoutInflater.inflate(R.layout.comment_picture_layout, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        holder.pictureContainer.addView(layout, params);
                        final ImageView imageView = (ImageView) layout.findViewById(R.id.image);
                        final ImageView bgView = (ImageView) layout.findViewById(R.id.img_bg);
                        // The light grey background and the sized bgView act as a placeholder
                        // until the image arrives.
                        imageView.setBackgroundColor(Color.rgb(248, 248, 248));
                        imageView.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams param = bgView.getLayoutParams();
                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        // Cell width is the screen width minus 72 dp and 8 dp per gap, split by
                        // the column count. For three pictures: 8*2+72 = 88 dp, which is 176 px at
                        // density 2, so on a 1080 px screen each cell is (1080-176)/3 = 301 px.
                        int margin = 8 * (columns - 1) + 72;
                        int horizontalSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin,
                                getResources().getDisplayMetrics());
                        int wid = (screenWidth - horizontalSize) / columns;
                        param.width = wid;
                        // Only a single picture gives one column, so count is 0 here. The height
                        // then follows that picture's ratio in image_info_list: entry {800, 600}
                        // at width 976 gives 976*600/800 = 732. With several columns the cells are
                        // square.
                        if (columns == 1) {
                            param.height = (int) (1.0 * param.width * image_info_list[count][1] / image_info_list[count][0]);
                        } else {
                            param.height = wid;
                        }
                        bgView.setLayoutParams(param);

                        // When the image finishes loading, the placeholder is dropped: the
                        // background turns transparent and bgView is hidden.
                        loadPhoto(imageView, ImgUrlByRule.getImgUrl(getActivity(), url, imgRule),
                                new ImageLoadingAdapter() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        imageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                                        bgView.setVisibility(View.GONE);
                                    }
                                });
                    }
                }
            }
            return rtv;
        }

        class ViewHolder {
            public TextView creatDate;
            public TextView creator;
            public ImageView creatorIcon;
            public TextView reviewContent;
            public ImageView rate;
            public LinearLayout pictureContainer;
            public TextView traffic;
            public TextView foodshopping;
        }
    }

    /**
     * Analytics page timing for this fragment ends on pause and starts on resume, only when
     * getApp().sysVersion exceeds 8.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getApp().sysVersion > 8)
            AVAnalytics.onFragmentEnd("sight-review");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getApp().sysVersion > 8)
            AVAnalytics.onFragmentStart("sight-review");
    }
}
