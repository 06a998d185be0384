/*
 * Hosts five tab fragments in one content container and switches between them by hiding all of
 * them and showing one. onCreate looks each fragment up by tag, so fragments restored by the
 * fragment manager are reused, and adds the missing ones in a single transaction. It then shows
 * the city-hot tab and binds each banner item to its fragment. It also starts an automatic update
 * check, whose result and dialog-button callbacks come back to this activity, and starts location
 * listening that sends each result out again as a broadcast intent. A static unread dot on the
 * profile item reflects the stored message count, and the back key goes through a double-press
 * exit helper.
 */
package com.lorvenia.crazysight;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.lorvenia.crazysight.http.MBNetwork;
import com.lorvenia.crazysight.location.MBLocationListener;
import com.lorvenia.crazysight.util.DClickExit;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.widget.Banner;
import com.lorvenia.crazysight.widget.BannerItem;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import org.json.JSONObject;

/**
 * 首页，包含五个tab页
 *
 */
public class MainActivity extends FragmentActivity implements UmengUpdateListener, UmengDialogButtonListener {

    /**
     * Fragment tags used to find fragments the manager has already restored, so a recreated
     * activity does not add a second copy of each tab.
     */
    private static final String TAG_CITY_HOT = "cityhot";
    private static final String TAG_NEAR = "near";
    private static final String TAG_WTO = "wto";
    private static final String TAG_PROFILE = "profile";
    private static final String TAG_FORUM = "forum";

    /**
     * Static so setMessageStatus can be called from other screens without an instance. It stays
     * null until findViews runs.
     */
    public static View unread_dot;
    private static ProfileConstant profileConstant;
    private ActionBar mActionbar;
    private BannerItem mCityHotSightBanner;
    private BannerItem mNearBanner;
    private BannerItem mWTOBanner;
    private BannerItem mProfileBanner;
    private BannerItem mForumBanner;

    private CityHotSightFragment mCityHotSightFragment;
    private NearFragment mNearFragment;
    private WhereToGoFragment mWhereToGoFragment;
    private ProfileFragment mProfileFragment;
    private ForumFragment mForumFragment;
    private int menuIndex = 0;
    private DClickExit dbclickExit;//双击退出

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.main);
        MBNetwork.checkNetwork(this);
        profileConstant = ProfileConstant.getInstance(this);
        findViews();
        // Must follow findViews and the ProfileConstant lookup, because setMessageStatus reads
        // both unread_dot and profileConstant.
        setMessageStatus();
        // save the fragment
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        mCityHotSightFragment = (CityHotSightFragment) manager.findFragmentByTag(TAG_CITY_HOT);
        if (mCityHotSightFragment == null) {
            mCityHotSightFragment = new CityHotSightFragment();
            ft.add(R.id.content, mCityHotSightFragment, TAG_CITY_HOT);
        }
        mNearFragment = (NearFragment) manager.findFragmentByTag(TAG_NEAR);
        if (mNearFragment == null) {
            mNearFragment = new NearFragment();
            ft.add(R.id.content, mNearFragment, TAG_NEAR);
        }
        mForumFragment = (ForumFragment) manager.findFragmentByTag(TAG_FORUM);
        if (mForumFragment == null) {
            mForumFragment = new ForumFragment();
            ft.add(R.id.content, mForumFragment, TAG_FORUM);
        }
        mWhereToGoFragment = (WhereToGoFragment) manager.findFragmentByTag(TAG_WTO);
        if (mWhereToGoFragment == null) {
            mWhereToGoFragment = new WhereToGoFragment();
            ft.add(R.id.content, mWhereToGoFragment, TAG_WTO);
        }
        mProfileFragment = (ProfileFragment) manager.findFragmentByTag(TAG_PROFILE);
        if (mProfileFragment == null) {
            mProfileFragment = new ProfileFragment();
            ft.add(R.id.content, mProfileFragment, TAG_PROFILE);
        }

        // Commits even after state is saved, so the adds are not lost during a late lifecycle
        // call. replace below depends on all five fields being set by this point.
        ft.commitAllowingStateLoss();

        // Shows the first tab. All five fragments are in the container, so without this call they
        // would all be visible at once.
        replace(mCityHotSightFragment);
        click(R.id.item_city_hot, mCityHotSightFragment);
        click(R.id.item_nearby, mNearFragment);
        click(R.id.item_where_to_go, mWhereToGoFragment);
        click(R.id.item_profile, mProfileFragment);
        click(R.id.item_event, mForumFragment);
        initUmengUpdate();

        ((CrazySightApplication) getApplication()).mBaidu.startListening(new MBLocationListener() {
            // Location results from the shared Baidu client are sent out as broadcast intents.
            // Both failure callbacks use the same fail action, so receivers cannot tell them
            // apart.
            @Override
            public void onLocationChanged(BDLocation location) {
                super.onLocationChanged(location);
                sendBroadcast(new Intent("ACTION_BAIDU_LOCATION_CHANGED"));
            }

            @Override
            public void onLocationFaile() {
                super.onLocationFaile();
                sendBroadcast(new Intent("ACTION_BAIDU_LOCATION_FAIL"));
            }

            @Override
            public void onLocationError() {
                super.onLocationError();
                sendBroadcast(new Intent("ACTION_BAIDU_LOCATION_FAIL"));
            }
        });
    }


    private void initUmengUpdate() {
        //只在WiFi下自动更新
        UmengUpdateAgent.setUpdateOnlyWifi(true);
        // 自动弹出更新Dialog
        UmengUpdateAgent.setUpdateAutoPopup(true);
        //调用自动更新Api
        UmengUpdateAgent.update(this);
        // The listener is registered after the update call. Each result is then counted in i by
        // onUpdateReturned.
        UmengUpdateAgent.setUpdateListener(this);
    }

    /**
     * Counts update results. It keeps the startup check silent, so a "latest version" toast
     * appears only on the second and later results.
     */
    private int i = 0;

    @Override
    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
        // Status 0 shows the update dialog. Status 1 shows the toast only once i is above zero:
        // the first result runs with i = 0, gives no toast, and sets i to 1. i is incremented for
        // every status.
        switch (updateStatus) {
            case 0: // has update
                // Any exception in this block is printed, and the dialog is then not shown.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("version", updateInfo.version);
                    obj.put("path", updateInfo.path);
                    obj.put("hasUpdate", updateInfo.hasUpdate);
                    obj.put("updateLog", updateInfo.updateLog);
                    obj.put("delta", updateInfo.delta);
                    obj.put("new_md5", updateInfo.new_md5);
                    obj.put("patch_md5", updateInfo.patch_md5);
                    obj.put("proto_ver", updateInfo.proto_ver);
                    obj.put("size", updateInfo.size);
                    obj.put("target_size", updateInfo.target_size);
                    UmengUpdateAgent.showUpdateDialog(this, updateInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 1: // has no update
                if (i > 0) {
                    Toast.makeText(this, "已经是最新版本了哦", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        i++;

    }

    /**
     * Gets the button chosen in the update dialog. Codes 5, 7 and 6 are each logged and sent as a
     * matching analytics event, and any other code does nothing.
     */
    @Override
    public void onClick(int status) {
        switch (status) {
            case 5:
                MB.print("MBDebug", "执行更新");
                MobclickAgent.onEvent(this, "update_now");
                break;
            case 7:
                MB.print("MBDebug", "忽略更新");
                MobclickAgent.onEvent(this, "update_ignore");
                break;
            case 6:
                MB.print("MBDebug", "下次更新");
                MobclickAgent.onEvent(this, "update_not_now");
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so analytics can track time spent on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void findViews() {
        mCityHotSightBanner = (BannerItem) findViewById(R.id.item_city_hot);
        mNearBanner = (BannerItem) findViewById(R.id.item_nearby);
        mWTOBanner = (BannerItem) findViewById(R.id.item_where_to_go);
        mProfileBanner = (BannerItem) findViewById(R.id.item_profile);
        mForumBanner = (BannerItem) findViewById(R.id.item_event);

        // The dot is looked up inside the profile banner item, so it belongs to the profile tab.
        unread_dot = mProfileBanner.findViewById(R.id.message_unread_dot);
    }

    /*
     * set the dot if unread the message is over zero
     */
    public static void setMessageStatus() {
        // The null check makes this a no-op if it is called before findViews has run.
        if (null != unread_dot) {
            if (profileConstant.getMessageNumConfig() > 0) {
                unread_dot.setVisibility(View.VISIBLE);
            } else {
                unread_dot.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Every listener first disables all five banner items and then enables the one tapped. This
     * keeps exactly one tab highlighted. The clicked view must be a BannerItem for the cast to
     * work.
     */
    @SuppressWarnings("deprecation")
    private void click(int id, final Fragment f) {
        Banner b = (Banner) findViewById(R.id.banner);
        b.findViewById(id).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                replace(f);
                System.out.println("view.getid " + view.getId());
                umengSummary(view.getId());
                mCityHotSightBanner.enable(false);
                mNearBanner.enable(false);
                mWTOBanner.enable(false);
                mProfileBanner.enable(false);
                mForumBanner.enable(false);
                ((BannerItem) view).enable(true);
            }
        });
    }

    //监听手机返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches the default handling and goes to the double-press helper instead,
        // which is created on first use. All other keys take the default path.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(null == dbclickExit){
                    dbclickExit = new DClickExit(MainActivity.this);
                }
                this.dbclickExit.doubleClickExit(keyCode);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void umengSummary(int viewId) {
        // Only four tabs send an event. The city-hot tab falls to the default case and is not
        // logged.
        switch (viewId) {
            case R.id.item_event:
                MobclickAgent.onEvent(this, "tabbar_bbs");
                break;
            case R.id.item_nearby:
                MobclickAgent.onEvent(this, "tabbar_nearby");
                break;
            case R.id.item_profile:
                MobclickAgent.onEvent(this, "tabbar_my");
                break;
            case R.id.item_where_to_go:
                MobclickAgent.onEvent(this, "tabbar_recommend");
                break;
            default:

                break;
        }
    }

    /**
     * Hides all five tabs and shows f in one transaction. f must be one of the five fields, and
     * all of them must be non-null, or hide fails.
     */
    @SuppressWarnings("deprecation")
    public void replace(Fragment f) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(mCityHotSightFragment).hide(mNearFragment).hide(mProfileFragment).hide(mForumFragment).hide(mWhereToGoFragment).show(f);
        ft.commitAllowingStateLoss();
    }

}
