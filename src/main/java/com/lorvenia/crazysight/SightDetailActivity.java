/*
 * Shows one sight's detail screen: it copies the sight's id, name, summary and coordinates from
 * the launching intent into static fields, then hosts a FlowFragment whose tabs all receive those
 * values as arguments. A favorite checkbox stays hidden until the server reports the current
 * status, and only after that are user toggles sent back. The share button opens two stacked
 * popups and builds a WeChat webpage message that can go to a chat session or to the timeline.
 * onResume re-reads the intent and reloads the favorite status each time the screen returns.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.message.NotificationShow;
import com.lorvenia.crazysight.model.SightDetail;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.FlowTabFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Detail screen for one sight. The sight fields are static so the nested FlowFragment can read
 * them; opening a second detail screen overwrites them, so each screen restores them from its
 * intent when it resumes.
 */
public class SightDetailActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Read by FlowFragment.onActivityCreated and by the share and comment handlers; Bundle.getLong
     * yields 0 if the extra is absent.
     */
    private static long mSightId;
    private static String mSightName;
    private static String mSightSummary;
    private static double sightLat;
    private static double sightLon;
    private ImageView mSightComment;
    private FlowFragment mFlowFragment;
    private CheckBox mFavCb;
    private ProfileConstant mProfileConstant;
    /**
     * Gate for onCheckedChanged: false until the server's favorite status has been applied, so
     * setting the box in code sends no request.
     */
    private boolean fav_ready = false;
    /**
     * Set in onDestroy and checked by the HTTP callbacks, so they skip view updates and
     * notifications once the activity is gone.
     */
    boolean isDestroy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get nessessary parameters
        Bundle bundle = getIntent().getExtras();
        // getExtras returns null for an intent without extras, so callers must always pass at
        // least the sight id.
        mSightId = bundle.getLong("sight_id");
        // Must run before any share, since the share popup's click handlers use api.
        regToWx();
        MB.print("MBDebug", "msight id is "+mSightId);
        mSightSummary = bundle.getString("sight_summary");
        sightLat = bundle.getDouble("lat");
        sightLon = bundle.getDouble("lon");
        mSightName = bundle.getString("sight_name");
  
        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.fragment_layout);

        mProfileConstant = ProfileConstant.getInstance(this);
        findViewById(R.id.back).setOnClickListener(this);
        setTitle(mSightName);

        mFavCb = (CheckBox) findViewById(R.id.fav);
        // Stays hidden until loadSightFavStatus, called from onResume, shows it, so the user
        // cannot toggle before the real state is known.
        mFavCb.setVisibility(View.INVISIBLE);
        mFavCb.setOnCheckedChangeListener(this);

        mShare = (ImageView) findViewById(R.id.share);
        mShare.setVisibility(View.VISIBLE);
        mShare.setOnClickListener(this);

        mSightComment = (ImageView)findViewById(R.id.add_sight_comment);
        mSightComment.setVisibility(View.VISIBLE);
        mSightComment.setOnClickListener(this);
        // On recreation the fragment manager restores the old fragment, so a new one is added only
        // on first creation; mFlowFragment then stays null and onResume replaces the container
        // content.
        if (savedInstanceState == null) {
            mFlowFragment = new FlowFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, mFlowFragment).commit();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if (mProfileConstant.getIsLogin()) {
            if (fav_ready) {
                Params params = new Params(this);
                params.put("sight_id", String.valueOf(mSightId));
                params.put("fav", isChecked ? "1" : "0");
                HTTPREQ.USER_FAVORITE_SIGHT.execute("", params, new MBJsonHttpResponseHandler(this) {
                    @Override
                    protected void onMBRequestSuccess(JSONObject response) {
                        super.onMBRequestSuccess(response);
                        // The response can arrive after the activity is destroyed; the
                        // notification is then skipped.
                        if (!isDestroy) {
                            if (isChecked) {
                                NotificationShow.showStoreNotification(SightDetailActivity.this, SightDetailActivity.this.findViewById(R.id.top_banner),"已加入收藏列表");
                            } else {
                                NotificationShow.showStoreNotification(SightDetailActivity.this, SightDetailActivity.this.findViewById(R.id.top_banner),"已移出收藏列表");
                            }
                        }
                    }

                    @Override
                    protected void onMBRequestFailure(JSONObject response) {
                        super.onMBRequestFailure(response);
                        // revert the checkbox without sending another request
                        fav_ready = false;
                        // setChecked calls this listener synchronously; with fav_ready false that
                        // nested call returns without a request, and fav_ready is restored right
                        // after.
                        mFavCb.setChecked(!isChecked);
                        fav_ready = true;
                        if (isChecked) {
                            NotificationShow.showStoreNotification(SightDetailActivity.this, SightDetailActivity.this.findViewById(R.id.top_banner),"加入收藏列表失败");
                        } else {
                            NotificationShow.showStoreNotification(SightDetailActivity.this, SightDetailActivity.this.findViewById(R.id.top_banner),"移出收藏列表失败");
                        }
                    }
                });
            }
        } else {
            // Guests cannot mark favorites: the box is cleared and the login screen opens.
            mFavCb.setChecked(false);
            Intent intent = new Intent(SightDetailActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same extras as onCreate; the share handler and comment button also read these statics,
        // so they must match this screen's intent before any click.
        Bundle extras = getIntent().getExtras();
        mSightId = extras.getLong("sight_id");
        mSightSummary = extras.getString("sight_summary");
        sightLat = extras.getDouble("lat");
        sightLon = extras.getDouble("lon");
        mSightName = extras.getString("sight_name");
        // Hides the box and blocks requests again while the status is reloaded, so a login done
        // meanwhile is reflected.
        fav_ready = false;
        mFavCb.setVisibility(View.INVISIBLE);
        loadSightFavStatus();

        // With a live fragment view only its banner is hidden again; with no fragment, or one
        // lacking a view or activity, a fresh FlowFragment replaces the container's content.
        if(mFlowFragment != null && mFlowFragment.getView() != null) {
            mFlowFragment.getView().findViewById(R.id.banner_view).setVisibility(View.GONE);
        } else if(mFlowFragment==null || mFlowFragment !=null && (mFlowFragment.getView() ==null || mFlowFragment.getActivity() ==null)){
            MB.print("onResume","crash1");
            mFlowFragment = new FlowFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, mFlowFragment).commit();
        }
        // NotificationShow is kept in step with this activity's resume, stop and destroy.
        NotificationShow.onResume();
    }

    @Override
    protected void onStop() {
        NotificationShow.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        NotificationShow.onDestroy();
        // From here on, pending favorite callbacks skip their UI work.
        isDestroy = true;
        super.onDestroy();
    }

    /**
     * Logged-in users get the flag from the server before the box appears; guests see an unchecked
     * box at once with no request.
     */
    private void loadSightFavStatus() {
        if (mProfileConstant.getIsLogin()) {
            // load the sight's favorite status
            Params params = new Params(this);
            params.put("sight_id", String.valueOf(mSightId));
            HTTPREQ.SIGHT_FAV_STATUS.execute("", params, new MBJsonHttpResponseHandler(this) {
                @Override
                protected void onMBRequestSuccess(JSONObject response) {
                    super.onMBRequestSuccess(response);
                    if (!isDestroy) {
                        SightDetail sightDetail = PojoParser.parseSightDetail(response.toString());
                        // This runs while fav_ready is still false, so applying the server value
                        // sends no request; a nonzero fav_status checks the box, 0 leaves it
                        // clear.
                        mFavCb.setChecked(sightDetail.fav_status != 0);
                        fav_ready = true;
                        mFavCb.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // fav_ready stays false for guests; their taps take the login branch of
            // onCheckedChanged anyway.
            mFavCb.setChecked(false);
            mFavCb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back:
                finish();
                // Same return transition as onBackPressed.
                ViewUtils.setReturnTransition(this);
                break;

            case R.id.add_sight_comment:
                // The comment screen receives the name and id under camelCase keys plus a flag
                // saying it was opened from here.
                intent = new Intent(this, SightCommentActivity.class);
                intent.putExtra("sightName", mSightName);
                intent.putExtra("sightId", mSightId);
                intent.putExtra("isFromDetail", true);
                startActivity(intent);
                break;

            case R.id.share:
                // A full-screen black layer at alpha 153 of 255 (about 60%) sits under the share
                // sheet; the dismiss listener below closes it together with the sheet.
                LinearLayout mLayout = new LinearLayout(this);
                mLayout.setBackgroundColor(Color.argb(153, 0, 0, 0));
                mBackgroundPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mBackgroundPopupWindow.setAnimationStyle(R.style.popwin_anim_style_bg);
                View popupView = LayoutInflater.from(this).inflate(R.layout.share_choose_popup, null, false);

                sharePopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                sharePopupWindow.setAnimationStyle(R.style.down_popwin_anim_style);
                // Outside touch plus a non-null transparent background lets a tap outside the
                // sheet dismiss it.
                sharePopupWindow.setOutsideTouchable(true);
                sharePopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
                sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mBackgroundPopupWindow.dismiss();
                    }
                });

                popupView.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sharePopupWindow.dismiss();
                    }
                });

                final WXWebpageObject webpage = new WXWebpageObject();
                  // The shared link carries the sight id so it opens this sight's page.
                  webpage.webpageUrl = "http://wap.travel.example/sight/common/detail/sight_id="+mSightId;
                final WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = "分享 " + mSightName + "门票";
                // A null or empty summary gives a fixed promotional description; otherwise the
                // name and summary go on two lines.
                if (mSightSummary == null || "".equals(mSightSummary)) {
                    msg.description = mSightName + "门票在特价！！";
                } else {
                    msg.description = mSightName + "门票\n" + mSightSummary;
                }
                // Saved so the timeline handler can use the description as the title.
                wxTimeLineTitle = msg.description;
                // With no imageSrc extra the logo is encoded as PNG at once; otherwise thumbData
                // is set only when the asynchronous load completes, encoded as JPEG, falling back
                // to the logo if the bitmap is null.
                String mImageSrc = getIntent().getStringExtra("imageSrc");
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                final Bitmap launcherThum = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                if (mImageSrc == null || "".equals(mImageSrc)) {
                    launcherThum.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    msg.thumbData = stream.toByteArray();
                } else {
                    // Failed or cancelled loads leave thumbData unset.
                    ImageLoader.getInstance().loadImage(mImageSrc, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            Bitmap mBitmap = bitmap;
                            if (mBitmap == null) {
                                mBitmap = launcherThum;
                            }
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            msg.thumbData = stream.toByteArray();
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                }

                popupView.findViewById(R.id.share_to_yourfriend).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sharePopupWindow.dismiss();
                        // Both share targets check that WeChat is installed and supports the API;
                        // otherwise a toast is shown and nothing is sent.
                        if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            // Built from the current time, so each request gets a distinct
                            // transaction id.
                            req.transaction = buildTransaction("webpage");
                            req.message = msg;
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                            api.sendReq(req);
                        } else {
                            Toast.makeText(SightDetailActivity.this, "未安装微信或微信版本不支持", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                popupView.findViewById(R.id.share_to_friendquan).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sharePopupWindow.dismiss();
                        if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("webpage");
                            // For the timeline the title becomes the description saved above.
                            msg.title = wxTimeLineTitle;
                            req.message = msg;
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                            api.sendReq(req);
                        } else {
                            Toast.makeText(SightDetailActivity.this, "未安装微信或微信版本不支持", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The background is shown first so the sheet is drawn above it.
                mBackgroundPopupWindow.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                sharePopupWindow.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ViewUtils.setReturnTransition(this);
    }

    /**
     * Overload taking a String, so the call in onCreate lands here and sets the layout's own title
     * view rather than the window title.
     */
    private void setTitle(String t) {
        ((TextView) findViewById(R.id.title)).setText(t);
    }

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    IWXAPI api;
    private String wxTimeLineTitle;

    private void regToWx() {
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.registerApp(APP_ID);
    }

    /**
     * Null type yields the millis alone; otherwise the type is prefixed, e.g. "webpage" at millis
     * 12345 gives "webpage12345".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private ImageView mShare;
    private PopupWindow sharePopupWindow;
    private PopupWindow mBackgroundPopupWindow;

    /**
     * Five tabs are added in order: tickets, features, reviews, nearby hotels, nearby restaurants.
     */
    public static class FlowFragment extends FlowTabFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Both settings are applied before super.onActivityCreated runs.
            isMaxFour = true;
            getView().findViewById(R.id.banner_view).setVisibility(View.GONE);
            super.onActivityCreated(savedInstanceState);
            // A single Bundle instance, filled from the activity's statics, is handed to every
            // tab, so all five get the same keys; the sight id also appears inside the url value.
            Bundle bundle = new Bundle();
            bundle.putLong("sightId", mSightId);
            bundle.putString("sightName", mSightName);
            bundle.putDouble("sightLat", sightLat);
            bundle.putDouble("sightLon", sightLon);
            bundle.putString("url", "http://m.ly.com/scenery/group_" + String.valueOf(mSightId) + ".html?istouch=0");
            bundle.putString("title", "景区特色");
            bundle.putBoolean("showBanner", false);
            bundle.putBoolean("showLoading", false);
            // Summary
            TicketFragment mTicketFragment = new TicketFragment();
            mTicketFragment.setArguments(bundle);
            // Review
            SightReviewFragment mReviewFragment = new SightReviewFragment();
            mReviewFragment.setArguments(bundle);
            // Hotel
            HotelFragment mHotelFragment = new HotelFragment();
            mHotelFragment.setArguments(bundle);
            
            RestaurantFragment mRestaurantFragment = new RestaurantFragment();
            mRestaurantFragment.setArguments(bundle);
            
            // special
            EventFragment mSightSpecialFragment = new EventFragment();
            mSightSpecialFragment.setArguments(bundle);

            addFragmentPage(mTicketFragment, "门票", "sight_detail_summary");
            addFragmentPage(mSightSpecialFragment, "特色", "sight_detail_special");

            addFragmentPage(mReviewFragment, "点评", "sight_comments");
            addFragmentPage(mHotelFragment, "周边酒店", "sight_nearby_store");
            addFragmentPage(mRestaurantFragment, "周边餐馆", "sigth_detail_hotel");
            
        }
    }
}
