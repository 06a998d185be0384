/*
 * Shows a paged list of questions asked about one scenery, taken from the intent's scenery_id,
 * with a header row where a logged-in user can post a new question. loadAskLists fetches one page
 * per request: page 1 replaces the adapter's data, and later pages, requested from onScrollEnded,
 * are appended until an empty page sets mNoMore. The flags isLoading, isReload and isPostFinish
 * are shared by the scroll, reload and submit paths, and the request finish callbacks clear them,
 * so they keep requests from overlapping. A successful post clears the input and calls reloadData
 * 500 ms later, which restarts from page 1. Tapping a row opens FeedbackDetailActivity with that
 * row's faq_id.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.AskList;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.MyTextUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.ObservableListView;
import com.lorvenia.crazysight.widget.ProgressFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeedbackAsklistActivity extends BaseActivity implements View.OnClickListener,ObservableListView.ListViewListener, AdapterView.OnItemClickListener{

    private AskListAdapter mAdapter;
    private ObservableListView mListView;
    private EditText mContent;

    /**
     * Set when a page comes back null or empty; while it is true, onScrollEnded asks for no more
     * pages and list loading stays disabled.
     */
    private boolean mNoMore = false;
    /**
     * 1-based number of the page last requested; it is stepped back by one when a later page
     * fails, so the same page is requested again.
     */
    private int mPage = 1;
    /**
     * True while a list request is outstanding; loadAskLists returns early while it is set, and
     * the finish callback clears it.
     */
    private boolean isLoading = false;
    /**
     * True from reloadData until a request finishes, which stops onScrollEnded from requesting the
     * next page during a reload.
     */
    private boolean isReload = false;

    private View mStatus;
    private View right_fresh;

    private long mSceneryId;

    /**
     * Cleared before a post and set again in the post's finish callback, so repeated taps on
     * submit send only one request at a time.
     */
    private boolean isPostFinish = true;

    private ImageView mTopicUserIcon;
    private ProfileConstant mProfileConstant;
    private String myIconAvatar;
    /**
     * Avatar display options: rounded corners of radius 50 with memory and disk caching, shared by
     * the header icon and every row icon.
     */
    DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.feedback_ask_activity);

        ((TextView)findViewById(R.id.title)).setText("在线咨询");
        mStatus = findViewById(R.id.status_feedback_list);
        mStatus.findViewById(R.id.status_network_error).setOnClickListener(this);
        mStatus.findViewById(R.id.status_exception).setOnClickListener(this);
        ViewUtils.statusLoading(mStatus);

        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(50))
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        findViewById(R.id.back).setOnClickListener(this);
        right_fresh = findViewById(R.id.right_refresh);
        right_fresh.setVisibility(View.VISIBLE);
        right_fresh.setOnClickListener(this);
        mListView = (ObservableListView)findViewById(R.id.feedback_list);
        // Defaults to 0 when the extra is missing; the value goes with every list request and
        // post, and on to the detail screen.
        mSceneryId = getIntent().getLongExtra("scenery_id",0);
        // The question input, user icon and submit button sit in a list header, so they scroll
        // with the list and take position 0 in item clicks.
        View header = LayoutInflater.from(this).inflate(R.layout.list_item_feedback_ask,null);
        mContent = (EditText)header.findViewById(R.id.feedback_ask_content);
        mTopicUserIcon = (ImageView)header.findViewById(R.id.feedback_topic_user_icon);
        mProfileConstant = ProfileConstant.getInstance(this);
        mTopicUserIcon.setImageResource(R.drawable.ic_default_avatar);

        // The default avatar set above stays unless the user is logged in and has a non-empty
        // avatar URL; a fixed suffix is appended to the URL before loading.
        if(mProfileConstant.getIsLogin() && !TextUtils.isEmpty(mProfileConstant.getAvatarUrl()))
        {
            getApp().imageLoader.displayImage(mProfileConstant.getAvatarUrl()+"!70x70.jpg",
                    mTopicUserIcon,options);
        }

        header.findViewById(R.id.ask_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mContent.getText().toString();
                if(TextUtils.isEmpty(content)){
                    Toast.makeText(FeedbackAsklistActivity.this,"请输入问题",Toast.LENGTH_SHORT).show();
                }else if(isLogin()){
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
                    // While a post is in flight, a tap on submit only hides the keyboard.
                    if(isPostFinish){
                        isPostFinish = false;
                        postFeedBackAsk();
                    }
                }

            }
        });
        mListView.addHeaderView(header);
        mAdapter = new AskListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setListViewListener(this);
        mListView.setOnItemClickListener(this);
        // Start at page 1 so the first response replaces the adapter's contents instead of
        // appending to them.
        mPage = 1;
        mListView.enable();
        loadAskLists();


    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if(vid == R.id.back){
            finish();
            ViewUtils.setReturnTransition(this);
        }else if(vid == R.id.status_network_error){
            reloadData();
        }else if(vid == R.id.status_exception){
            reloadData();
        }else if(vid == R.id.right_refresh) {
            reloadData();
        }
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so each adapter row sits one position lower: tapping position
        // 3 picks askLists entry 2.
        if(position!=0){
            AskList askList = mAdapter.askLists.get(position-1);
            // The id the list passes in comes from AskListAdapter.getItemId, which returns the
            // row's faq_id.
            Intent detailIntent = new Intent(this, FeedbackDetailActivity.class);
            detailIntent.putExtra("scenery_id",mSceneryId);
            //详情页的 ID 参数
            detailIntent.putExtra("faq_id",id);
            startActivity(detailIntent);
            ViewUtils.setEnterTransition(this);
        }
    }

    @Override
    public void onScrollEnded() {
        // Pages forward only when more data may exist, no request is running and no reload is
        // pending; mPage is raised before the request, and the failure callbacks roll it back.
        if(!mNoMore) {
            if (!isLoading) {
                if (!isReload) {
                    mPage++;
                    mListView.startLoad();
                    isLoading = false;
                    loadAskLists();
                }
            }
        }
    }

    /**
     * Runs the same empty-input check and toast as the submit handler, returning false when the
     * field is empty.
     */
    private boolean check(){
        String content = mContent.getText().toString();
        if(TextUtils.isEmpty(content)){
            Toast.makeText(this,"请输入问题",Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void reloadData() {
        super.reloadData();
        // isLoading is forced to false so loadAskLists does not return early even if an earlier
        // request has not finished; isReload then holds off scroll paging until this load
        // finishes.
        isReload = true;
        isLoading = false;
        mPage = 1;
        mListView.enable();
        // Clearing the adapter and re-enabling the list undo any earlier end-of-data state before
        // page 1 is requested again.
        mAdapter.clearAskLists();
        mContent.getText().clear();
        loadAskLists();
    }


    /**
     * Returns true only when the profile reports a login; otherwise it starts LoginActivity with
     * the enter transition and returns false.
     */
    private boolean isLogin(){
        boolean isLogin = ProfileConstant.getInstance(this).getIsLogin();
        if(isLogin){
            return true;
        }else{
            Intent login = new Intent(FeedbackAsklistActivity.this,LoginActivity.class);
            startActivity(login);
            ViewUtils.setEnterTransition(FeedbackAsklistActivity.this);
            return false;
        }
    }

    private void postFeedBackAsk(){
        // A fixed category id is sent with every question, and the same input text is sent as both
        // title and content.
        int mCategory = 4;
        // A progress dialog stays up for the whole request and is dismissed in the finish
        // callback.
        final ProgressFragment fragment = ProgressFragment.newInstance();
        fragment.show(getSupportFragmentManager(),"FeedbackAsk");
        Params params = new Params(this);
        params.put("category_id",mCategory);
        params.put("title",mContent.getText().toString());
        params.put("content", mContent.getText().toString());
        params.put("scenery_id",mSceneryId);
        HTTPREQ.ADD_FEEDBACK_ASK_LIST.execute("", params, new MBJsonHttpResponseHandler(this){

            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                // Skips UI updates once isDestroy is set, since the response can arrive after the
                // screen has closed.
                if(!isDestroy){
                    MB.d("loge","success, response: "+response.toString());
                    Status status = PojoParser.parseStatus(response.toString());
                    // Only a status of 200 in the parsed body shows the toast, clears the field
                    // and schedules a reload; any other status shows nothing.
                    if(status.getStatus() == 200){
                        Toast.makeText(FeedbackAsklistActivity.this,"发表成功",Toast.LENGTH_SHORT).show();
                        mContent.setText("");
                        mContent.setHint("在这里填写您的问题");
                        Handler handler = new Handler();
                        // Reloads 500 ms after a successful post, restarting the list at page 1.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reloadData();
                            }
                        },500);
                    }

                }

            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                MB.d("loge","failure, response: "+response.toString());
                Toast.makeText(FeedbackAsklistActivity.this,"发表失败，请重试",Toast.LENGTH_SHORT).show();
            }
            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                MB.d("loge","error");
                Toast.makeText(FeedbackAsklistActivity.this,"发表失败，请重试",Toast.LENGTH_SHORT).show();
                onNetworkError();
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                MB.d("loge","finish");
                // Dismisses the dialog and unlocks submit once the request ends; isReload is
                // cleared here too.
                fragment.dismiss();
                isReload = false;
                isPostFinish = true;
            }
        });
    }

    /**
     * Does nothing while a request is outstanding; otherwise it shows the loading status and
     * requests page mPage for mSceneryId.
     */
    private  void loadAskLists(){
        if(isLoading){
            return;
        }
        isLoading = true;
        ViewUtils.statusLoading(mStatus);
        Params params = new Params(this);
        params.put("scenery_id", mSceneryId);
        params.put("page",mPage);
        HTTPREQ.FEEDBACK_ASK_LIST.execute("", params, new MBJsonHttpResponseHandler(this){

            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                if (!isDestroy) {
                    mStatus.setVisibility(View.GONE);
                    List<AskList> askLists = PojoParser.parseAskLists(response.toString());
                    // A null or empty page marks the end of the data; any non-empty page clears
                    // the flag again.
                    if(askLists==null || askLists.size() == 0){
                        mNoMore = true;
                    }else{
                        mNoMore = false;
                    }
                    // Page 1 replaces the adapter's list with the parsed one, and later pages
                    // append: pages 1 and 2 with 10 items each leave 20 rows.
                    if(mPage == 1){
                        mAdapter.setAskList(askLists);
                    }else{
                        mAdapter.addAskList(askLists);
                    }


                    if(mNoMore){
                        mListView.disable();
                    }
                }

            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                // Undoes the increment from onScrollEnded so the next scroll retries the same
                // page: a failed page 3 leaves mPage at 2, and page 1 stays at 1.
                if (mPage > 1) mPage--;
                ViewUtils.statusException(mStatus);
                Toast.makeText(FeedbackAsklistActivity.this,"加载失败，请稍后再来看看", Toast.LENGTH_SHORT).show();
                mListView.footerMiss();
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                if (mPage > 1) mPage--;
                onNetworkError();
                ViewUtils.statusNetworkError(mStatus);
                Toast.makeText(FeedbackAsklistActivity.this,"网络链接出错",Toast.LENGTH_SHORT).show();
                mListView.footerMiss();
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                mListView.completeLoad();
                // Clearing both flags here lets the next scroll or reload start a new request.
                isLoading = false;
                isReload = false;
            }

            @Override
            protected void onMBRequestException() {
                super.onMBRequestException();
                if (mPage > 1) mPage--;
                ViewUtils.statusException(mStatus);
                Toast.makeText(FeedbackAsklistActivity.this,"服务器出错，请稍后再来看看吧",Toast.LENGTH_SHORT).show();
                mListView.footerMiss();
            }
        });
    }



    /**
     * Backs the rows below the header with a list of AskList items; getItemId exposes each item's
     * faq_id, which the list passes to onItemClick.
     */
    private class AskListAdapter extends BaseAdapter {
        private List<AskList> askLists = new ArrayList<AskList>();
        @Override
        public int getCount() {
            // Guards against null, since setAskList stores whatever list it is given.
            return askLists == null ? 0 : askLists.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            AskList asklist = askLists.get(i);
            return asklist.getFaq_id();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            AskListAdapter.ViewHolder holder = null;
            // Views are recycled: child views are looked up and cached in a ViewHolder tag only
            // when a new view is inflated, then reused from the tag.
            if(view == null){
                view = LayoutInflater.from(FeedbackAsklistActivity.this).inflate(R.layout.list_item_feedback_asklist, viewGroup, false);
                holder = new AskListAdapter.ViewHolder();

                holder.bestAnswer = view.findViewById(R.id.best_answer);
                holder.askUserIcon = (ImageView)view.findViewById(R.id.feedback_topic_user_icon);
                holder.askUserName = (TextView)view.findViewById(R.id.feedback_topic_user_name);
                holder.commentCount = (TextView)view.findViewById(R.id.feedback_topic_comment_number);
                holder.content = (TextView)view.findViewById(R.id.feedback_topic_content);
                holder.bestAnswerContent = (TextView)view.findViewById(R.id.best_answer_content);

                view.setTag(holder);
            }
            holder = (AskListAdapter.ViewHolder)view.getTag();
            AskList ask = askLists.get(i);
            AskList.AskUserInfo userInfo = ask.getUser_info();
            // A recycled row may have the answer block hidden from an earlier item, so it is shown
            // again before deciding for this item.
            holder.bestAnswer.setVisibility(View.VISIBLE);

            // Reset to the default avatar first, so a recycled row does not keep the previous
            // user's picture when this user has no avatar URL.
            holder.askUserIcon.setImageResource(R.drawable.ic_default_avatar);
            String avatarUrl = userInfo.getAvatar_url();
            if (!TextUtils.isEmpty(avatarUrl)) {
                getApp().imageLoader.displayImage(userInfo.getAvatar_url() + "!70x70.jpg",
                        holder.askUserIcon, options);
            }


            holder.askUserName.setText(MyTextUtil.ignoreLineFeed(userInfo.getUser_name()));
            holder.commentCount.setText(ask.getComment_number() + "个回复");
            holder.content.setText(ask.getContent());
            AskList.AnswerInfo answer = ask.getAnswer_info();
            if(answer!=null) {
                holder.bestAnswerContent.setText(answer.getComment_content());
            }else{
                holder.bestAnswer.setVisibility(View.GONE);
            }
            return view;

        }
        /**
         * Appends in place and skips a null list, but still notifies the list view.
         */
        public void addAskList(List<AskList> askLists) {
            if (askLists != null) {
                this.askLists.addAll(askLists);
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the list reference, so later addAskList calls append to the list passed here.
         */
        public void setAskList(List<AskList> askLists) {
            this.askLists = askLists;
            notifyDataSetChanged();
        }
        /**
         * Empties the current list in place; a null list is left unchanged.
         */
        public void clearAskLists()
        {
            if (askLists != null) {
                askLists.clear();
            }
            notifyDataSetChanged();
        }
        class ViewHolder {
            public View bestAnswer;
            public ImageView askUserIcon;
            public TextView askUserName;
            public TextView commentCount;
            public TextView content;
            public TextView bestAnswerContent;
            public TextView updateTime;
        }
    }


}
