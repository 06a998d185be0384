/*
 * Shows a paged list of messages. onCreate wires a paging list view whose load actions call
 * loadDatas, which sends a MESSAGE_LIST request for the current page to a MyResponseHandler. The
 * handler fills the shared mMessages list through MailboxAdapter: page 1 replaces the list and
 * later pages are appended. It also switches one status view between its loading, empty,
 * network-error and exception states. mPage is shared state: load-more moves it forward before
 * sending, a full reload sets it to 1, and failures move it back, so a response is dropped when
 * its page no longer matches. Tapping a row opens a topic or feedback detail screen, chosen by the
 * message type.
 */
package com.lorvenia.crazysight;

import android.app.NotificationManager;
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
import com.lorvenia.crazysight.enums.ImageSizeRule;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Message;
import com.lorvenia.crazysight.util.DeviceUtil;
import com.lorvenia.crazysight.util.ImgUrlByRule;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.MBSmoothProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MailboxActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    public MBSmoothProgressView progressView;
    private MBListView mListView;
    private View mStatus;
    private MailboxAdapter mAdapter;
    /**
     * Backing data for MailboxAdapter. The adapter may replace this reference in setMessages, so
     * code must read the field each time rather than keep its own copy.
     */
    private List<Message> mMessages = new ArrayList<Message>();
    /**
     * 1-based page of the most recent request, stepped back when a later page fails; a response is
     * applied only while its own page still equals this value.
     */
    private int mPage = 1;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);

        setContentView(R.layout.mailbox_activity);
        findViewById(R.id.back).setOnClickListener(this);

        ((TextView) findViewById(R.id.title)).setText("我的信箱");

        mStatus = findViewById(R.id.status_mailbox);
        mStatus.findViewById(R.id.status_loading).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_empty).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_network_error).setOnTouchListener(this);
        mStatus.findViewById(R.id.status_exception).setOnTouchListener(this);

        ViewUtils.statusLoading(mStatus);

        mListView = (MBListView) findViewById(R.id.mailbox_list);
        mListView.setEmptyView(mStatus);
        progressView = (MBSmoothProgressView) findViewById(R.id.progress_view);
        mListView.setProgressView(progressView);
        mAdapter = new MailboxAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);
        // Load-more moves mPage forward before sending, so the request asks for the next page. A
        // full reload sends page 1 through loadDatas(true).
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

        // 托盘和主profile的消息红点等待被消除
        mProfileConstant.setNumMessages(0);
        // 清楚托盘
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted with id 0 and no tag, so the tray entry goes away once
        // the mailbox is opened.
        manager.cancel(0);
        // Sends the first request through the list's own load path, which calls loadAll in the
        // action above.
        mListView.tryLoadAll();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            exit();
        }
    }

    /**
     * isNew resets paging to page 1. Otherwise the caller has already set mPage. The handler
     * records the page it was built with, so it can spot a stale reply after mPage has changed.
     */
    private void loadDatas(boolean isNew) {
        if (isNew) {
            mPage = 1;
        }
        ViewUtils.statusLoading(mStatus);
        Params params = new Params(this);
        params.put("product_id", 2);
        params.put("page", mPage);
        params.put("message_type", "1");
        HTTPREQ.MESSAGE_LIST.execute("", params, new MyResponseHandler(this, mPage));
    }

    /**
     * Each status view uses this listener, so lifting a finger on any of them retries a full
     * reload. It returns true for every event, so the touches never reach views behind it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mListView.tryLoadAll();
        }
        return true;
    }

    private class MailboxAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            // Row count is simply the size of mMessages. There are no extra rows, because header
            // views are handled by the list itself.
            return mMessages == null ? 0 : mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * The row id is the message's topic id. onItemClick gets this value as id and passes it on
         * as the topic_id extra.
         */
        @Override
        public long getItemId(int position) {
            Message message = mMessages.get(position);
            return message.getTopic_id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(MailboxActivity.this).inflate(R.layout.list_item_mailbox, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.userIcon = (ImageView) view.findViewById(R.id.mailbox_user_icon);
                holder.userName = (TextView) view.findViewById(R.id.mailbox_user_name);
                holder.commentTime = (TextView) view.findViewById(R.id.mailbox_comment_time);
                holder.comment = (TextView) view.findViewById(R.id.mailbox_comment);
                holder.commentPicture = (ImageView) view.findViewById(R.id.mailbox_comment_picture);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // Recycled rows keep the previous message's avatar, name, text and picture. The fields
            // below are set only under conditions, so they must be cleared first. The time is not
            // reset because it is always set.
            initHolder(holder);

            Message message = mMessages.get(position);
            Message.UserInfo userInfo = message.getUser_info();
            if (!TextUtils.isEmpty(userInfo.getAvatar_url())) {
                loadPhoto(holder.userIcon, userInfo.getAvatar_url() + "!70x70.jpg");
            }
            holder.userName.setText(userInfo.getUser_name());
            holder.commentTime.setText(message.getCreate_time());
            if (!TextUtils.isEmpty(message.getContent())) {
                holder.comment.setText(message.getContent());
            }
            // A message with an image and no text gets a placeholder caption instead of an empty
            // line.
            if (!TextUtils.isEmpty(message.getImage())) {
                loadPhoto(holder.commentPicture, ImgUrlByRule.getImgUrl(MailboxActivity.this, message.getImage(), ImageSizeRule.IMAGE_70_70));
                if(TextUtils.isEmpty(message.getContent())){
                    holder.comment.setText("回复了一张图片");
                }
            }

            return view;
        }

        /**
         * Appends a later page. A null list adds nothing but still refreshes the view.
         */
        public void addMessages(List<Message> list) {
            mMessages.addAll(list == null ? new ArrayList<Message>() : list);
            notifyDataSetChanged();
        }

        /**
         * Replaces the data for page 1, so a reload drops every row loaded before. Null becomes an
         * empty list, so the empty view shows.
         */
        public void setMessages(List<Message> list) {
            mMessages = list == null ? new ArrayList<Message>() : list;
            notifyDataSetChanged();
        }

        private void initHolder(ViewHolder holder) {
            holder.userIcon.setImageResource(R.drawable.ic_default_avatar);
            holder.userName.setText("");
            holder.comment.setText("");
            holder.commentPicture.setImageBitmap(null);
        }

        class ViewHolder {

            public ImageView userIcon;

            public TextView userName;

            public TextView commentTime;

            public TextView comment;

            public ImageView commentPicture;

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position counts header views, so it is moved back to index into mMessages. Taps
            // on headers, or outside the data, fall through the range check.
            position = position - mListView.getHeaderViewsCount();
            if (position >= 0 && position < mMessages.size()) {
                Message message = mMessages.get(position);
                // Only message type 6 opens a topic and type 15 opens a feedback item. Tapping any
                // other type does nothing.
                if(message.getMessage_type() == 6){
                    Intent intent = new Intent(MailboxActivity.this, TopicDetailActivity.class);
                    intent.putExtra("topic_id", id);
                    intent.putExtra("group_id", message.getGroup_id());
                    startActivity(intent);
                }else if(message.getMessage_type() == 15){
                    Intent intent = new Intent(MailboxActivity.this, FeedbackDetailActivity.class);
                    intent.putExtra("faq_id", message.getFaq_id());
                    intent.putExtra("scenery_id", message.getScenery_id());
                    startActivity(intent);
                }
            }

        }
    }

    /**
     * Handles the reply for one page. The page is fixed when the request is made, and each
     * callback compares it with the activity's current mPage.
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
            if (isDestroy)
                return;
            // A reply for a page that is no longer current is ignored. Example: page 3 is pending
            // when the user reloads, so mPage becomes 1 and the page 3 reply is discarded rather
            // than appended to the new list.
            if (page != mPage)
                return;

            // Sets the status view to empty before the rows change. The list shows it only while
            // it has no rows.
            ViewUtils.statusEmpty(mStatus);
            List<Message> messages = PojoParser.parseMessages(response.toString());

            // A null or empty page means there are no more pages, so the footer shows its end
            // state.
            boolean mNoMore = messages == null || messages.size() == 0;
            if (mNoMore) {
                mListView.showFooterNoMore();
            } else {
                mListView.hideFooterView();
            }
            if (page == 1) {
                mAdapter.setMessages(messages);
            } else {
                mAdapter.addMessages(messages);
            }
            // On a tablet, a non-empty first page asks for the next page at once.
            if (!mNoMore && page == 1) {
                if (DeviceUtil.isPad(getApplicationContext())) {
                    mListView.tryLoadMore();
                }
            }
        }

        @Override
        public void onMBRequestFailure(JSONObject response) {
            super.onMBRequestFailure(response);
            // A failed later page steps mPage back, so the next load-more asks for the same page
            // again. Example: page 3 fails, mPage becomes 2, and the next loadMore sends 3. Page 1
            // is never stepped back.
            if (page == mPage && page > 1)
                mPage--;
            ViewUtils.statusException(mStatus);
        }

        /**
         * Runs for every reply, stale ones included, so the list's loading state always ends.
         */
        @Override
        protected void onMBRequestFinish() {
            super.onMBRequestFinish();
            mListView.completeLoad();
        }

        /**
         * A network error uses the same page rollback as a failure, but shows the network-error
         * status instead of the exception status.
         */
        @Override
        protected void onMBRequestError() {
            super.onMBRequestError();
            if (page == mPage && page > 1)
                mPage--;
            onNetworkError();
            ViewUtils.statusNetworkError(mStatus);
        }

        @Override
        protected void onMBRequestException() {
            super.onMBRequestException();
            if (page == mPage && page > 1)
                mPage--;
            ViewUtils.statusException(mStatus);
        }

    }

}
