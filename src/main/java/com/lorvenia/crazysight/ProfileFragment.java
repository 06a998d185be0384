/*
 * Profile tab that shows a settings menu whose rows depend on login state. ProfileAdapter picks
 * one of two pairs of parallel label/activity arrays and renders each label as a plain, mailbox or
 * checkbox row. On click it opens the mapped activity or runs the row's action, such as logout or
 * a version update. The list is re-chosen in onResume, on an ACTION_LOGINED broadcast and after a
 * successful logout. The two switch rows store their state in ProfileConstant, and the
 * notification switch also changes the push subscription and posts the profile to the server.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ReceiverManager;
import com.lorvenia.crazysight.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {

    private ListView mListView;
    private ProfileAdapter mAdapter;
    private CheckBox mNotifySwither;
    private CheckBox mSaveflowSwither;

    /**
     * View types returned by getItemViewType. They must stay within 0 to getViewTypeCount()-1,
     * which is 0..3.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_NOTIFY_SWITCHER = 1;
    public static final int TYPE_SAVEFLOW_SWITCHER = 2;
    public static final int TYPE_MESSAGE_TEXT = 3;

    /**
     * LABELS and LABELS_ACTIVITY are parallel: index i of one names the row and index i of the
     * other is the activity it opens. Null means the row has no screen, so position 0 opens
     * LoginActivity and position 6 opens nothing.
     */
    public static final String[] LABELS = {
            "注册/登录",
            "景点订单",
            "酒店订单",
            "修改资料",
            "咨询与反馈",
            "开启省流量模式",
            "版本更新"
    };

    public static final Class[] LABELS_ACTIVITY = {
            LoginActivity.class,
            OrderListActivity.class,
            HotelOrderListActivity.class,
            ConfigActivity.class,
            FeedBackActivity.class,
            null,
            null
    };

    /**
     * Logged-in counterpart of LABELS. The label strings also decide row type and click behavior,
     * so renaming one here must be matched in getItemViewType and onItemClick.
     */
    public static final String[] LOGINED_LABELS = {
            "景点订单",
            "酒店订单",
            "收藏",
            "我的信箱",
            "修改资料",
            "咨询与反馈",
            "版本更新",
            "消息提醒",
            "开启省流量模式",
            "退出",
    };

    /**
     * Same length as LOGINED_LABELS (10). The last four rows are handled by switches or actions,
     * not by an activity.
     */
    public static final Class[] LOGINED_LABELS_ACTIVITY = {
            OrderListActivity.class,
            HotelOrderListActivity.class,
            FavListActivity.class,
            MailboxActivity.class,
            ConfigActivity.class,
            FeedBackActivity.class,
            null,
            null,
            null,
            null
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container the fragment creates no view.
        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        mListView = (ListView)rootView.findViewById(R.id.list);
        mAdapter = new ProfileAdapter();
        mListView.setAdapter(mAdapter);
        // The adapter also acts as the click listener, so clicks read its current mLabels and
        // mClasses.
        mListView.setOnItemClickListener(mAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A login broadcast makes the list switch to the logged-in labels, because
        // notifyDataSetChanged re-runs init. It also refreshes MainActivity's message status.
        mReceiverManager.registerReceiver("ACTION_LOGINED");
        mReceiverManager.setOnReceiveListener(new ReceiverManager.OnReceiveListener() {
            @Override
            public void onReceive(Intent intent) {
                mAdapter.notifyDataSetChanged();
                MainActivity.setMessageStatus();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is null until onCreateView has run. init re-reads the login flag in case it
        // changed while another screen was on top.
        if (mAdapter != null) {

            mAdapter.init();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the server to log out. Local login state is cleared only in the success callback, so a
     * failed or unreachable request leaves the menu in its logged-in form.
     */
    private void logout() {
        Params params = new Params(getActivity());
        HTTPREQ.USER_LOGOUT.execute("", params, new MBJsonHttpResponseHandler(getActivity()){

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
            }

            @Override
            protected void onMBRequestFailure(JSONObject jsonObject) {
                super.onMBRequestFailure(jsonObject);
                // The fragment may be detached by the time the response arrives, so the Toast and
                // the analytics event are only sent while getActivity() is non-null.
                if (getActivity() != null) {
                    Status status = PojoParser.parseStatus(jsonObject.toString());
                    Toast.makeText(getActivity(), status.getMsg(), Toast.LENGTH_SHORT).show();
                    MobclickAgent.onEvent(getActivity(), "logout_fail",status.getMsg());
                }
            }

            @Override
            protected void onMBRequestSuccess(JSONObject jsonObject) {
                super.onMBRequestSuccess(jsonObject);
                // Once the flag is cleared, notifyDataSetChanged runs init and the list switches
                // to LABELS.
                mProfileConstant.setIsLogin(false);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(),"退出成功", Toast.LENGTH_SHORT).show();
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                onNetworkError();
            }
        });
    }

    /**
     * The push subscription changes only when the app's sysVersion is above 8. The stored
     * notify_power and the server update happen either way: 2 means on and 1 means off, matching
     * what getView checks.
     */
    private void enableNotify() {
        if (getApp().sysVersion > 8) {
            PushService.subscribe(getApplication(), "public", MainActivity.class);
            AVInstallation.getCurrentInstallation().saveInBackground();
        }
        ProfileConstant.getInstance(getActivity()).setNotify_power(2);
        postConfig();
    }

    private void disableNotify() {
        if (getApp().sysVersion > 8) {
            PushService.unsubscribe(getApplication(), "public");
            AVInstallation.getCurrentInstallation().saveInBackground();
        }
        ProfileConstant.getInstance(getActivity()).setNotify_power(1);
        postConfig();
    }

    /**
     * Sends the avatar, phone, name, nickname and notify_power read from mProfileConstant, not
     * just the changed field. Success and failure responses are only logged, so local state stays
     * as set either way.
     */
    private void postConfig() {
        Params params = new Params(getActivity());
        params.put("avatar", mProfileConstant.getAvatar());
        params.put("phone", mProfileConstant.getMobile());
        params.put("name", mProfileConstant.getUsername());
        params.put("notify_power", mProfileConstant.getNotify_power());
        params.put("nick_name", mProfileConstant.getNickname());
        HTTPREQ.UPDATE_USER_INFO.execute("",params, new MBJsonHttpResponseHandler(getActivity()){
            @Override
            protected void onMBRequestSuccess(JSONObject jsonObject) {
                super.onMBRequestSuccess(jsonObject);
                MB.debug(jsonObject.toString());
            }

            @Override
            protected void onMBRequestFailure(JSONObject jsonObject) {
                super.onMBRequestFailure(jsonObject);
                MB.debug(jsonObject.toString());
            }
        });
    }


    /**
     * Has no backing data objects: getItem returns null and each row is identified only by its
     * position in mLabels.
     */
    public class ProfileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private String[] mLabels;
        private Class[] mClasses;

        public ProfileAdapter() {

            init();

        }

        @Override
        public int getCount() {
            // 7 rows when logged out, 10 when logged in.
            return mLabels.length;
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
            // convertView is not used, so every call inflates a new row.
            View view = null;
            int type = getItemViewType(position);
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            if (view == null) {
                if (type == TYPE_TEXT) {
                    view = inflater.inflate(R.layout.list_item_profile_text, parent, false);
                } else if (type == TYPE_MESSAGE_TEXT) {
                    view = inflater.inflate(R.layout.list_item_profile_message, parent, false);
                    // The mailbox row shows its unread dot whenever the stored message count is
                    // above 0.
                    View unread_dot  = view.findViewById(R.id.mail_unread_dot);
                    MB.d("messagenum", ProfileConstant.getInstance(getActivity()).getMessageNumConfig() + "");
                    if (ProfileConstant.getInstance(getActivity()).getMessageNumConfig() > 0) {
                        unread_dot.setVisibility(View.VISIBLE);
                    } else {
                        unread_dot.setVisibility(View.GONE);
                    }
                } else if (type == TYPE_SAVEFLOW_SWITCHER) {
                    view = inflater.inflate(R.layout.list_item_profile_switcher, parent, false);
                    // The field is reassigned on each inflation, so the listener and row click
                    // below act on the most recently built save-flow checkbox.
                    mSaveflowSwither = (CheckBox) view.findViewById(R.id.check);
                    // The listener is attached before the stored state is applied, so the
                    // setChecked call below can fire it and write the same value back to
                    // ProfileConstant.
                    mSaveflowSwither.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (mSaveflowSwither.isChecked()) {
                                ProfileConstant.getInstance(getActivity()).setIsSaveflow(true);
                            } else {
                                ProfileConstant.getInstance(getActivity()).setIsSaveflow(false);
                            }

                        }
                    });
                    if(ProfileConstant.getInstance(getActivity()).getIsSaveflow()){
                        mSaveflowSwither.setChecked(true);
                    }else {
                        mSaveflowSwither.setChecked(false);
                    }
                    // Clicking anywhere on the row flips the checkbox, which fires the listener
                    // above.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mSaveflowSwither.setChecked(!mSaveflowSwither.isChecked());
                        }
                    });
                } else {
                    // Any remaining type is treated as the notify switch; TYPE_NOTIFY_SWITCHER is
                    // not compared explicitly.
                    view = inflater.inflate(R.layout.list_item_profile_switcher, parent, false);
                    mNotifySwither = (CheckBox) view.findViewById(R.id.check);
                    mNotifySwither.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // On SDK 8 and below the toggle changes only the checkbox, and nothing
                            // is stored or sent.
                            if (Build.VERSION.SDK_INT > 8) {

                                if (mNotifySwither.isChecked()) {
                                    enableNotify();
                                } else {
                                    disableNotify();
                                }
                            }
                        }
                    });
                    // The listener is already set, so a stored value of 2 checks the freshly
                    // unchecked box and triggers enableNotify. Rendering this row therefore calls
                    // postConfig again.
                    if(ProfileConstant.getInstance(getActivity()).getNotify_power() == 2){
                        mNotifySwither.setChecked(true);
                    }else {
                        mNotifySwither.setChecked(false);
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mNotifySwither.setChecked(!mNotifySwither.isChecked());
                        }
                    });
                }
            }
            // Every row layout must contain a TextView with id text, since all four types share
            // this label binding.
            view.setBackgroundResource(R.drawable.selector_normal_bg);
            TextView textView = ((TextView) view.findViewById(R.id.text));
            textView.setText(mLabels[position]);

            return view;
        }

        /**
         * Chooses which pair of parallel arrays drives the list from the login flag. It runs in
         * the constructor and on every notifyDataSetChanged.
         */
        private void init() {
            if (mProfileConstant.getIsLogin()) {
                mLabels = LOGINED_LABELS;
                mClasses = LOGINED_LABELS_ACTIVITY;
            } else {
                mLabels = LABELS;
                mClasses = LABELS_ACTIVITY;
            }
        }

        @Override
        public void notifyDataSetChanged() {

            // Running init first means every refresh also picks up a change in login state, for
            // example after logout.
            init();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The row type is chosen by label text: "消息提醒" gives the notify switch, "开启省流量模式" the
            // save-flow switch, "我的信箱" the mailbox row, and anything else plain text. The
            // save-flow label is in both arrays, while the other two exist only when logged in.
            return mLabels[position].equals("消息提醒")? TYPE_NOTIFY_SWITCHER:mLabels[position].equals("开启省流量模式")?TYPE_SAVEFLOW_SWITCHER:mLabels[position].equals("我的信箱")?TYPE_MESSAGE_TEXT:TYPE_TEXT;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int pos, long id) {
            // Opening the mailbox sets the unread count to 0 and hides both this row's dot and
            // MainActivity's dot. MailboxActivity, at the same index, is then started below.
            if (mLabels[pos].equals("我的信箱")) {
                View unread_dot = view.findViewById(R.id.mail_unread_dot);
                unread_dot.setVisibility(View.GONE);
                ProfileConstant.getInstance(getActivity()).setMessageNumConfig(0);
                if (MainActivity.unread_dot != null) {
                    MainActivity.unread_dot.setVisibility(View.GONE);
                }
            }
            // The index is checked against mClasses, so a class array shorter than the labels
            // would only skip navigation.
            if (pos < mClasses.length) {
                Class cls = mClasses[pos];
                if (cls != null) {
                    Intent intent = new Intent(getActivity(), cls);
                    startActivity(intent);
                    ViewUtils.setEnterTransition(getActivity());
                }
            }

            // The remaining actions match the row's displayed text, which getView set from
            // mLabels[pos].
            String text = ((TextView)view.findViewById(R.id.text)).getText().toString();
            if (text.equals("退出")) {
                // The unread count and dot are cleared right away, without waiting for the logout
                // response.
                logout();
                ProfileConstant.getInstance(getActivity()).setMessageNumConfig(0);
                if (MainActivity.unread_dot != null) {
                    MainActivity.unread_dot.setVisibility(View.GONE);
                }
            }

            // The version-update row has a null class, so its only effect is forcing an update
            // check through UmengUpdateAgent.
            if (text.equals("版本更新")) {
                UmengUpdateAgent.forceUpdate(getActivity());
            }
        }
    }
}
