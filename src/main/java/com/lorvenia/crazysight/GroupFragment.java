/*
 * Shows a paged list of forum topics for one group and lets the user open a topic, post a new one
 * or reload. Requests go out through loadDatas, and a MyResponseHandler tagged with the requested
 * page number writes the parsed topics into the shared mTopics list. ForumListAdapter renders that
 * list. The list view's load callbacks, the status views, the refresh button and a reload
 * broadcast all feed back into loadDatas. mPage is the shared counter: load-more raises it before
 * the request, and a failed request lowers it again.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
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
import com.lorvenia.crazysight.model.Topic;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.MyTextUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ReceiverManager;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.MBSmoothProgressView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupFragment extends BaseFragment implements View.OnTouchListener, AdapterView.OnItemClickListener {

    /**
     * Status container used as the list's empty view. Its loading, empty, network-error and
     * exception children are switched by ViewUtils and reload the list when tapped.
     */
    private View mStatus;
    private MBListView mListView;
    private MBSmoothProgressView progressView;
    private ForumListAdapter mAdapter;

    private long mGroupId;
    private String mGroupName;
    private DisplayImageOptions options;
    /**
     * Page number of the most recent request, starting at 1. Handlers compare their own page
     * against it to drop stale responses.
     */
    private int mPage = 1;
    /**
     * Backing list for ForumListAdapter. It is a fragment field, so it survives view recreation,
     * and setTopics or the refresh button can replace it outright.
     */
    private List<Topic> mTopics = new ArrayList<Topic>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Called after setArguments has filled mGroupId and mGroupName, so the title and the
        // new-topic intent use the group passed in.
        final View view = getView();

        // 返回
        view.findViewById(R.id.back).setVisibility(View.GONE);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(mGroupName);

        // 发表新帖子
        ImageView button = (ImageView) view.findViewById(R.id.banner_action);
        button.setImageResource(R.drawable.ic_new);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isLogin opens the login screen itself when the user is signed out, so this
                // branch only has to handle the signed-in case.
                if (isLogin()) {
                    MobclickAgent.onEvent(getActivity(), "post_topic_entry");
                    Intent intent = new Intent(getActivity(), NewTopicActivity.class);
                    intent.putExtra("group_id", mGroupId);
                    startActivity(intent);
                    ViewUtils.setEnterTransition(getActivity());
                }
            }
        });

        mStatus = view.findViewById(R.id.status_group);
        mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);
        ViewUtils.statusLoading(mStatus);

        mListView = (MBListView) view.findViewById(R.id.forum_list);
        // Because mStatus is the empty view, the status set by ViewUtils is visible only while the
        // adapter has no rows.
        mListView.setEmptyView(mStatus);
        progressView = (MBSmoothProgressView)getView().findViewById(R.id.progress_view);
        mListView.setProgressView(progressView);
        mAdapter = new ForumListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Load-more increments mPage before requesting, so page N+1 is asked for. Load-all
        // switches the list to automatic pull mode and restarts from page 1.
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

        // The adapter is new, but getCount reads the surviving mTopics field. If topics were
        // loaded before the view was rebuilt, they are redrawn instead of fetched again.
        if (mAdapter.isEmpty()) {
            mListView.tryLoadAll();
        } else {
            mAdapter.notifyDataSetChanged();
        }


        // Another screen can broadcast this action to force a reload from page 1, for example
        // after a topic changes.
        mReceiverManager.registerReceiver("ACTION_RELOAD_TOPIC");
        mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {
            @Override
            public void onReceive(Intent intent) {
                mListView.tryLoadAll();
            }
        });


        // 头像显示选项
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(50))
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        View refresh = view.findViewById(R.id.banner_refresh);
        refresh.setVisibility(View.VISIBLE);
        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list is cleared first, so old rows disappear while the new first page loads.
                mTopics = new ArrayList<Topic>();
                mAdapter.notifyDataSetChanged();
                mListView.tryLoadAll();
            }
        });
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // A missing groupId falls back to 2, and a missing or empty name falls back to the fixed
        // default below.
        mGroupId = args.getLong("groupId", 2);
        mGroupName = args.getString("groupName");
        if (TextUtils.isEmpty(mGroupName)) {
            mGroupName = "旅游吧";
        }
    }

    /**
     * 判断是否登录
     */
    private boolean isLogin() {
        boolean isLogin = ProfileConstant.getInstance(getActivity()).getIsLogin();
        if (!isLogin) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            ViewUtils.setEnterTransition(getActivity());
        }
        return isLogin;
    }

    private void loadDatas(boolean isNew) {
        // A new load resets to page 1. A load-more keeps the value already raised by loadMore.
        if (isNew)
            mPage = 1;
        ViewUtils.statusLoading(mStatus);

        Params params = new Params(getActivity());
        params.put("group_id", mGroupId);
        params.put("page", String.valueOf(mPage));
        // The handler captures mPage as it is now, so its response can later be matched against
        // the current page.
        HTTPREQ.GROUP_TOPIC_LIST.execute("", params, new MyResponseHandler(getActivity(), mPage));
    }

    /**
     * Receives one page request's response. It ignores responses that arrive after the fragment is
     * detached or after a newer load changed mPage.
     */
    class MyResponseHandler extends MBJsonHttpResponseHandler {

        private int page;

        public MyResponseHandler(Context context, int page) {
            super(context);
            this.page = page;
        }

        @Override
        protected void onMBRequestSuccess(JSONObject response) {
            super.onMBRequestSuccess(response);
            if (getActivity() == null)
                return;

            // Drops stale responses. For example, load-more raises mPage to 3, then the user
            // refreshes and mPage becomes 1. When the page-3 response arrives, 3 != 1, so it is
            // discarded.
            if (page != mPage) {
                return;
            }

            // The status shows "empty" after any successful load. The empty view only appears if
            // the adapter still has no rows.
            ViewUtils.statusEmpty(mStatus);

            boolean mNoMore = false;
            List<Topic> topics = PojoParser.parseTopics(response.toString());
            // A null or empty page means the end of the list, so the footer shows "no more"
            // instead of being hidden.
            if (topics == null || topics.size() == 0) {
                mNoMore = true;
            }
            if (mNoMore) {
                mListView.showFooterNoMore();
            } else {
                mListView.hideFooterView();
            }
            // page equals mPage here, so page 1 replaces the whole list and later pages append to
            // it.
            if (mPage == 1) {
                mAdapter.setTopics(topics);
            } else {
                mAdapter.addTopics(topics);
            }

            // 平板上第一页加载完且还有内容时，继续加载下一页
            if (!mNoMore && page == 1 && DeviceUtil.isPad(getActivity()))
                mListView.tryLoadMore();
        }

        @Override
        public void onMBRequestFailure(JSONObject response) {
            super.onMBRequestFailure(response);
            restorePage();
            ViewUtils.statusException(mStatus);
        }

        // A failed load-more lowers mPage again, so the next load-more asks for the same page.
        private void restorePage() {
            // The page > 1 guard keeps mPage at 1 or above. The page == mPage guard leaves the
            // counter alone when a newer load has already moved it. Example: page 3 fails while
            // mPage is 3, so mPage drops to 2, and the next load-more asks for 3 again.
            if (page == mPage && page > 1)
                mPage--;
        }

        @Override
        protected void onMBRequestFinish() {
            super.onMBRequestFinish();

            // Ends the list's loading state in this finish callback, so the pull or footer
            // indicator stops whatever the outcome.
            mListView.completeLoad();
        }

        @Override
        protected void onMBRequestError() {
            super.onMBRequestError();

            // Three failure paths share the rollback via restorePage, but each shows its own
            // status view.
            onNetworkError();
            restorePage();
            ViewUtils.statusNetworkError(mStatus);
        }

        @Override
        protected void onMBRequestException() {
            super.onMBRequestException();
            restorePage();

            ViewUtils.statusException(mStatus);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mListView.tryLoadAll();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position counts list headers, so they are subtracted before the bounds check
        // against mTopics. The id passed in is the topic id from getItemId.
        position = position - mListView.getHeaderViewsCount();
        if (position < 0 || position >= mTopics.size())
            return;
        Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
        intent.putExtra("topic_id", id);
        intent.putExtra("group_id", mGroupId);
        startActivity(intent);
        ViewUtils.setEnterTransition(getActivity());
        MobclickAgent.onEvent(getActivity(), "bbs_detail");
    }

    /**
     * 论坛主题列表适配器
     */
    private class ForumListAdapter extends BaseAdapter {
        /**
         * Reads from the fragment's mTopics, so replacing that field changes what this adapter
         * shows.
         */
        @Override
        public int getCount() {
            return mTopics == null ? 0 : mTopics.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are topic ids, and onItemClick forwards them as "topic_id".
            Topic topic = mTopics.get(position);
            return topic.getTopic_id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_forum_topic_new, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.userIcon = (ImageView) convertView.findViewById(R.id.forum_topic_user_icon);
                holder.userName = (TextView) convertView.findViewById(R.id.forum_topic_user_name);
                holder.lastCommentTime = (TextView) convertView.findViewById(R.id.forum_topic_last_comment_time);
                holder.title = (TextView) convertView.findViewById(R.id.forum_topic_title);
                holder.content = (TextView) convertView.findViewById(R.id.forum_topic_content);
                holder.commentNumber = (TextView) convertView.findViewById(R.id.forum_topic_comment_number);
                convertView.setTag(holder);
            }

            // initHolder clears the recycled row before it is filled. Otherwise a topic with no
            // user info would keep the previous row's avatar and name.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Topic topic = mTopics.get(position);
            initHolder(holder);
            Topic.ForumUserInfo forumUserInfo = topic.getUser_info();
            if (forumUserInfo != null) {
                MB.d("loge", "avatar_url: " + forumUserInfo.getAvatar_url());
                if (!TextUtils.isEmpty(forumUserInfo.getAvatar_url())) {
                    // The fixed suffix shown is appended to the avatar URL, and the picture is
                    // drawn with the rounded options built in onActivityCreated.
                    getApp().imageLoader.displayImage(forumUserInfo.getAvatar_url() + "!70x70.jpg", holder.userIcon, options);
                }
                holder.userName.setText(MyTextUtil.ignoreLineFeed(forumUserInfo.getUser_name()));
            } else {
                MB.d("loge", "forumUserInfo is null");
            }
            holder.lastCommentTime.setText(topic.getComment_time());
            holder.title.setText(MyTextUtil.ignoreLineFeed(topic.getTitle()));
            // Newlines are stripped from the preview text, and the title goes through
            // MyTextUtil.ignoreLineFeed.
            holder.content.setText(topic.getContent().replace("\n", ""));
            holder.commentNumber.setText(topic.getComment_number() + "个回复");
            // The status field is a string parsed to an int. setStatus appends icons after the
            // title text set above, and a picture icon is appended after those when the topic has
            // images.
            setStatus(Integer.parseInt(topic.getStatus()), holder);
            if (topic.getImage_list().length != 0) {
                SpannableStringBuilder imgString = new SpannableStringBuilder("图片");
                ImageSpan imgSpan = new ImageSpan(getActivity(), R.drawable.img_icon);
                // The span covers indices 0 to 2 of the two-character string, so the drawable is
                // drawn in place of both characters.
                imgString.setSpan(imgSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.title.append(imgString);
            }
            return convertView;
        }

        public void addTopics(List<Topic> topicss) {
            // Appends the parsed page. A null page is treated as empty.
            mTopics.addAll(topicss == null ? new ArrayList<Topic>() : topicss);
            notifyDataSetChanged();
        }

        public void setTopics(List<Topic> mtopics) {
            // Replaces the shared list itself rather than copying into it, and a null input
            // becomes an empty list.
            mTopics = mtopics == null ? new ArrayList<Topic>() : mtopics;
            notifyDataSetChanged();
        }

        class ViewHolder {
            public ImageView userIcon;
            public TextView userName;
            public TextView lastCommentTime;
            public TextView title;
            public TextView content;
            public TextView commentNumber;
        }

        /**
         * Does not reset commentNumber, because getView always sets it.
         */
        private void initHolder(ViewHolder holder) {
            holder.userIcon.setImageResource(R.drawable.ic_default_avatar);
            holder.userName.setText("");
            holder.lastCommentTime.setText("");
            holder.title.setText("");
            holder.content.setText("");

        }

        /**
         * Status 3 appends both icons over a four-character string, with spans at 0–2 and 2–4.
         * Status 2 and status 1 each append a single icon over 0–2. Any other value appends
         * nothing.
         */
        private void setStatus(int status, ViewHolder holder) {
            if (status == 3) {
                SpannableStringBuilder titleString = new SpannableStringBuilder("置顶精华");
                ImageSpan topSpan = new ImageSpan(getActivity(), R.drawable.top_icon);
                ImageSpan bestSpan = new ImageSpan(getActivity(), R.drawable.best_icon);
                titleString.setSpan(topSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                titleString.setSpan(bestSpan, 2, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.title.append(titleString);
            } else if (status == 2) {
                SpannableStringBuilder titleString = new SpannableStringBuilder("精华");
                ImageSpan bestSpan = new ImageSpan(getActivity(), R.drawable.best_icon);
                titleString.setSpan(bestSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.title.append(titleString);
            } else if (status == 1) {
                SpannableStringBuilder titleString = new SpannableStringBuilder("置顶");
                ImageSpan topSpan = new ImageSpan(getActivity(), R.drawable.top_icon);
                titleString.setSpan(topSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.title.append(titleString);
            }
        }
    }
}
