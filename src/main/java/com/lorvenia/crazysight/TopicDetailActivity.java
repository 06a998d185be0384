/*
 * Shows one forum topic with its comments in a paged list, and lets the user reply with text and
 * an optional picture, filter the comments, share the topic to WeChat, delete a topic they wrote
 * and save pictures. The list view's load callbacks call loadDatas, and each request passes its
 * page and filter into MyMBJsonHttpResponseHandler. That handler parses the response and appends
 * rows to TopicDetailItemAdapter; the first detail response puts the topic in row 0. Shared fields
 * such as mPage, mShowType, mReplyCommentId and mImagePath carry state between the filter popup,
 * the reply box, the picture pickers and the request handlers. reloadData trims the list to its
 * first row and restarts loading after a filter change, a status-view tap or a successful reply.
 */
package com.lorvenia.crazysight;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.enums.ImageSizeRule;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.listener.ImageLoadingAdapter;
import com.lorvenia.crazysight.model.Comment;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.model.Topic;
import com.lorvenia.crazysight.model.ViewHolder;
import com.lorvenia.crazysight.util.BitmapUtil;
import com.lorvenia.crazysight.util.FileCache;
import com.lorvenia.crazysight.util.ImgUrlByRule;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.MyTextUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.StorageHelper;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.ConfirmDialogFragment;
import com.lorvenia.crazysight.widget.MBListView;
import com.lorvenia.crazysight.widget.PickPictureDialogFragment;
import com.lorvenia.crazysight.widget.ProgressFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TopicDetailActivity extends BaseActivity implements View.OnClickListener,
        PickPictureDialogFragment.PickPictureListener, ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Application id given to WXAPIFactory and registerApp in regToWx; every share request goes
     * through the api built from it.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them to tell a
     * gallery pick, a camera capture and a return from OriginalPictureActivity apart.
     */
    private static final int PICK_FROM_GALLERY = 0;
    private static final int PICK_FROM_CAMERA = 1;
    private static final int ORIGINAL_PICTURE = 2;

    private ImageView mPickPicture;
    private EditText mComment;
    private MBListView mListView;
    private TopicDetailItemAdapter mAdapter;

    /**
     * Zero means no topic id arrived in the intent, and loadDatas then sends no request at all.
     */
    private long mTopicId = 0;
    private long mGroupId;
    /**
     * Comment being replied to; 0 sends the reply against the topic itself. It is set from the
     * reply icon's tagged comment and reset to 0 after a successful post.
     */
    private long mReplyCommentId = 0;
    private View progressView;

    /**
     * Local file path of the picture attached to the next reply; null or empty means postComment
     * sends no image and check requires text instead.
     */
    private String mImagePath = null;
    /**
     * Output file the camera was told to write to; it is kept across recreation through the saved
     * instance state so the PICK_FROM_CAMERA result can still find the file.
     */
    private Uri mPictureUri;

    /**
     * Set by the success handler when the last response showed there are no further pages; it
     * decides which footer the list shows.
     */
    private boolean mNoMore = false;
    /**
     * 1-based page most recently requested; loadMore increments it before the request and the
     * failure paths of the handler step it back.
     */
    private int mPage = 1;
    private int mShowType = 1;// 1 , all;2, host;3, new
    /**
     * Set once the topic detail has been parsed, so later page-1 responses for the all filter
     * append comments only and never a second topic row.
     */
    private boolean isDetailLoaded = false;

    private View moreView;
    /**
     * Filter-and-delete popup, created once in initPopupWindow and toggled by the banner more
     * button.
     */
    private PopupWindow mPopupWindowDial;
    private TextView mLookAllBtn;
    private TextView mLookHostBtn;
    private TextView mLookNewBtn;
    private ImageView mLookAllImg;
    private ImageView mLookHostImg;
    private ImageView mLookNewImg;

    private ImageView mShare;
    /**
     * Share sheet and its dim full-screen background, both rebuilt on every share tap.
     */
    private PopupWindow mBackgroundPopupWindow;
    private PopupWindow sharePopupWindow;

    // 微信分享注册句柄
    private IWXAPI api;
    /**
     * Topic parsed from the detail response; while it is null the share button does nothing and
     * the delete row stays hidden.
     */
    private Topic topicObject;
    /**
     * First picture URL of the topic plus the thumbnail suffix, filled while the detail row is
     * bound; the share sheet loads it as the WeChat thumbnail.
     */
    private String shareImg;
    private View mStatus;

    // 图片保存类
    private FileCache fileCache;

    // universeImageLoader
    DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        // A saved state exists only when the activity is being recreated; restoring the camera URI
        // here lets onActivityResult read the captured file.
        if (savedBundleInstance != null) {
            mPictureUri = savedBundleInstance.getParcelable("pictureUri");
        }
        setContentView(R.layout.topic_detail_activity);

        fileCache = new FileCache(this);
        mStatus = findViewById(R.id.status_topic_detail);
        mStatus.findViewById(R.id.status_network_error).setOnClickListener(this);
        mStatus.findViewById(R.id.status_exception).setOnClickListener(this);

        findViewById(R.id.back).setOnClickListener(this);
        mShare = (ImageView)findViewById(R.id.share);
        mShare.setVisibility(View.VISIBLE);
        mShare.setOnClickListener(this);
        // Registers with WeChat during creation so api is ready before any share tap.
        regToWx();
        moreView = findViewById(R.id.banner_more);
        progressView = findViewById(R.id.banner_progressbar);
        moreView.setVisibility(View.VISIBLE);
        moreView.setOnClickListener(this);

        ((TextView) findViewById(R.id.title)).setText("帖子详情");

        mListView = (MBListView) findViewById(R.id.topic_detail_list);
        // The status view doubles as the list's empty view, so the loading, error and exception
        // states set on mStatus show while no rows exist.
        mListView.setEmptyView(mStatus);

        mAdapter = new TopicDetailItemAdapter();
        mListView.setAdapter(mAdapter, MBListView.PULL_NO_ACTION, MBListView.PULL_AUTO);

        mListView.setMBLoadAction(new MBListView.MBLoadAction() {
            @Override
            public void loadMore() {
                // The page is advanced before the request; if the request for this page fails, the
                // handler's failure paths undo the increment.
                mPage++;
                loadDatas(false);
            }

            @Override
            public void loadAll() {
                // A full reload resets paging: loadDatas(true) puts mPage back to 1, so with the
                // all filter the next request is the topic-detail call.
                mListView.setDownMode(MBListView.PULL_AUTO);
                loadDatas(true);
            }
        });

        mPickPicture = (ImageView) findViewById(R.id.topic_detail_pick_picture);
        mPickPicture.setOnClickListener(pickPictureListener);

        mComment = (EditText) findViewById(R.id.topic_detail_comment);
        mComment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The key is consumed only when a post actually starts; otherwise returning false
                // lets the EditText handle it as usual. check runs first, so an empty box shows
                // its toast without opening the login screen.
                if (keyCode == 66 && event.getAction() == 0) {
                    if (check() && isLogin()) {
                        postComment();
                        return true;
                    }
                }
                return false;
            }
        });
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mTopicId = bundle.getLong("topic_id", 0);
            // Without the group_id extra the group defaults to 2; with no extras at all both ids
            // stay 0 and nothing loads.
            mGroupId = bundle.getLong("group_id", 2);
        }

        // universalImageLoader
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(50))
                .resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true).build();

        // Starts the first load through the list view, then builds the filter popup.
        mListView.tryLoadAll();
        initPopupWindow();
    }

    /**
     * Builds the filter-and-delete popup once. Each of the three filter rows follows the same
     * steps: reset all highlights, highlight itself, set mShowType, reload, close the popup, and
     * swap the more button for the banner spinner until the success handler swaps them back.
     */
    private void initPopupWindow() {
        View view = getLayoutInflater().inflate(R.layout.topic_detail_more_layout, null);
        mPopupWindowDial = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindowDial.setAnimationStyle(R.style.popwin_anim_style_bg);
        mLookAllBtn = (TextView) view.findViewById(R.id.topic_all_btn);
        mLookHostBtn = (TextView) view.findViewById(R.id.topic_host_btn);
        mLookNewBtn = (TextView) view.findViewById(R.id.topic_new_btn);

        mLookAllImg = (ImageView) view.findViewById(R.id.topic_all_img);
        mLookHostImg = (ImageView) view.findViewById(R.id.topic_host_img);
        mLookNewImg = (ImageView) view.findViewById(R.id.topic_new_img);

        view.findViewById(R.id.topic_all_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllState();
                mLookAllImg.setImageResource(R.drawable.topic_detail_all_down);
                mLookAllBtn.setTextColor(getResources().getColor(R.color.blue));
                // mShowType must be set before reloadData so that loadDatas picks the request for
                // this filter; with 1 on page 1 it asks for the topic detail.
                mShowType = 1;
                reloadData();
                mPopupWindowDial.dismiss();
                moreView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                mListView.hideFooterView();
            }
        });
        view.findViewById(R.id.topic_host_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllState();
                mLookHostImg.setImageResource(R.drawable.topic_detail_host_down);
                mLookHostBtn.setTextColor(getResources().getColor(R.color.blue));
                // Any filter other than 1 goes to COMMENT_LIST, even on page 1.
                mShowType = 2;
                reloadData();
                mPopupWindowDial.dismiss();
                moreView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                mListView.hideFooterView();
            }
        });
        view.findViewById(R.id.topic_new_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllState();
                mLookNewImg.setImageResource(R.drawable.topic_detail_new_down);
                mLookNewBtn.setTextColor(getResources().getColor(R.color.blue));
                mShowType = 3;
                reloadData();
                mPopupWindowDial.dismiss();
                moreView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                mListView.hideFooterView();
            }
        });
        // Delete first asks for confirmation; the confirm callback below then posts the delete.
        view.findViewById(R.id.topic_delete_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindowDial.dismiss();
                new ConfirmDialogFragment().show(getSupportFragmentManager(), "confirm");
            }
        });
    }

    /**
     * Returns all three filter rows to their unselected icon and white text, so only the row
     * chosen next ends up highlighted.
     */
    private void clearAllState() {
        mLookAllImg.setImageResource(R.drawable.topic_detail_all_normal);
        mLookHostImg.setImageResource(R.drawable.topic_detail_host_normal);
        mLookNewImg.setImageResource(R.drawable.topic_detail_new_normal);
        mLookAllBtn.setTextColor(getResources().getColor(R.color.white));
        mLookHostBtn.setTextColor(getResources().getColor(R.color.white));
        mLookNewBtn.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finish();
            ViewUtils.setReturnTransition(TopicDetailActivity.this);
        } else if (id == R.id.banner_more) {
            // The same button toggles the popup. The delete row's visibility is recomputed each
            // time the popup opens, because topicObject may arrive after the popup was built.
            if (!mPopupWindowDial.isShowing()) {
                // Only the topic's author may delete it.
                boolean mine = topicObject != null && topicObject.getUser_id() == ProfileConstant.getInstance(this).getUserid();
                mPopupWindowDial.getContentView().findViewById(R.id.topic_delete_parent).setVisibility(mine ? View.VISIBLE : View.GONE);
                mPopupWindowDial.showAsDropDown(findViewById(R.id.banner_more_parent), 0, 0);
            } else {
                mPopupWindowDial.dismiss();
            }
        } else if (id == R.id.forum_detail_reply_icon) {
            Comment comment = (Comment) v.getTag();
            if (comment != null) {
                // A floor of 0 is treated as a reply to the topic itself, with reply id 0 and an
                // empty hint. Any other floor targets that comment and shows @name as the hint.
                if (comment.getUser_floor() == 0) {
                    mReplyCommentId = 0;
                    mComment.setHint("");
                    mComment.requestFocus();
                    showInput(mComment);
                } else {
                    mReplyCommentId = comment.getComment_id();
                    Comment.ForumUserInfo userInfo = comment.getUser_info();
                    // With no user info the reply id is still set, but the hint is left unchanged
                    // and the keyboard is not opened.
                    if (userInfo != null) {
                        mComment.setHint("@" + userInfo.getUser_name());
                        mComment.requestFocus();
                        showInput(mComment);
                    }
                }
            }
        } else if (id == R.id.topic_detail_clear) {
            mComment.getText().clear();
        } else if (id == R.id.status_network_error) {
            reloadData();
        } else if (id == R.id.status_exception) {
            reloadData();
        } else if (id == R.id.share) {
            // Sharing needs topicObject for the title and description, so taps before the detail
            // has loaded do nothing.
            if (topicObject != null) {
                LinearLayout mLayout = new LinearLayout(getApplication());
                int mRed = 0;
                int mGreen = 0;
                int mBlue = 0;
                int mAlpha = 153;
                // An alpha of 153 out of 255 is about 60% opaque black; this full-screen popup
                // dims the screen behind the share sheet and is closed by the sheet's dismiss
                // listener.
                mLayout.setBackgroundColor(Color.argb(mAlpha, mRed, mGreen, mBlue));
                mBackgroundPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                mBackgroundPopupWindow.setAnimationStyle(R.style.popwin_anim_style_bg);

                View popupView = LayoutInflater.from(this).inflate(R.layout.share_choose_popup, null);
                sharePopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                sharePopupWindow.setAnimationStyle(R.style.down_popwin_anim_style);

                sharePopupWindow.setOutsideTouchable(true);
                // The background drawable together with setOutsideTouchable lets a tap outside the
                // sheet dismiss it, which in turn dismisses the dim layer.
                sharePopupWindow.setBackgroundDrawable(new ColorDrawable(0));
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

                WXWebpageObject webpage = new WXWebpageObject();
                // The shared page URL embeds the group and topic ids taken from the intent.
                webpage.webpageUrl = "http://topics.example/wap/wap/index/?group_id=" + mGroupId + "&topic_id=" + mTopicId;
                final WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = topicObject.getTitle();
                msg.description = topicObject.getContent();
                final String shareText = msg.title + "\n" + msg.description;
                // Default thumbnail: the bundled drawable compressed as PNG, used until a topic
                // picture has loaded.
                final Bitmap launcherThum = BitmapFactory.decodeResource(getResources(), R.drawable.bbs);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                launcherThum.compress(Bitmap.CompressFormat.PNG, 100, stream);
                msg.thumbData = stream.toByteArray();

                // shareImg equals the bare suffix when the first picture URL was empty, so in that
                // case, and when it is null, the default thumbnail is kept.
                if (shareImg != null && !"!70x70.jpg".equals(shareImg)) {
                    // Loads asynchronously; onLoadingComplete overwrites msg.thumbData with a JPEG
                    // of the picture, so the thumbnail sent is whatever msg holds at the moment a
                    // share button is tapped.
                    ImageLoader.getInstance().loadImage(shareImg, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Bitmap  bitmap;
                            // A null loaded image falls back to the bundled drawable, re-encoded
                            // as JPEG.
                            if (loadedImage == null) {
                                bitmap = launcherThum;
                            } else {
                                bitmap = loadedImage;
                            }
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            msg.thumbData = stream.toByteArray();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                }

                popupView.findViewById(R.id.share_to_yourfriend).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sharePopupWindow.dismiss();
                        // Both share targets send the same msg and differ only in scene: the
                        // session scene sends to a chat and the timeline scene posts to the
                        // moments feed. When WeChat is missing or too old for the API, a toast
                        // says so instead.
                        if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            // buildTransaction appends the current time in milliseconds to the
                            // type, giving each request its own transaction tag.
                            req.transaction = buildTransaction("webpage");
                            req.message = msg;
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                            api.sendReq(req);
                        } else {
                            Toast.makeText(TopicDetailActivity.this, "未安装微信或微信版本不支持", Toast.LENGTH_SHORT).show();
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
                            req.message = msg;
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                            api.sendReq(req);
                        } else {
                            Toast.makeText(TopicDetailActivity.this, "未安装微信或微信版本不支持", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The dim layer is shown first so that the share sheet, shown second, sits above
                // it.
                mBackgroundPopupWindow.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                sharePopupWindow.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    @Override
    public void confirm() {
        // Runs once the user accepts the confirm dialog opened from the popup's delete row.
        postDeleteTopic();
    }

    @Override
    protected void reloadData() {
        super.reloadData();
        mListView.tryLoadAll();
        mAdapter.clearComments();

        mPickPicture.setImageResource(R.drawable.ic_camera);
        mPickPicture.setOnClickListener(pickPictureListener);
        mImagePath = null;
        mComment.getText().clear();
    }

    /**
     * Opens the gallery-or-camera chooser; the fragment reports the choice through pickFromGallery
     * or pickFromCamera.
     */
    private final View.OnClickListener pickPictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MobclickAgent.onEvent(TopicDetailActivity.this, "reply_photo");
            PickPictureDialogFragment dialogFragment = new PickPictureDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "topicDetail");
        }
    };

    /**
     * Set on the picture button once a picture is attached; OriginalPictureActivity shows the
     * picture full size, and an OK result from it clears the attachment.
     */
    private final View.OnClickListener showOriginalPictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(TopicDetailActivity.this, OriginalPictureActivity.class);
            intent.putExtra("imagePath", mImagePath);
            startActivityForResult(intent, ORIGINAL_PICTURE);
            ViewUtils.setEnterTransition(TopicDetailActivity.this);
        }
    };

    @Override
    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    @Override
    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // StorageHelper supplies the output file URI; a null result is reported as an SD card
        // problem and the camera is not started.
        mPictureUri = StorageHelper.getOutputMediaFileUri(this);
        if (mPictureUri == null) {
            Toast.makeText(this, "请检查SD卡", Toast.LENGTH_SHORT).show();
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
            startActivityForResult(intent, PICK_FROM_CAMERA);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a camera result delivered to a recreated activity still finds mPictureUri.
        outState.putParcelable("pictureUri", mPictureUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // A result from the original-picture screen means the attached picture was removed.
            if (requestCode == PICK_FROM_GALLERY && data != null) {
                Uri selectedPicture = data.getData();
                // File URIs already carry a path; other URIs, such as content URIs, are resolved
                // through the MediaStore DATA column.
                if ("file".equals(selectedPicture.getScheme())) {
                    mImagePath = selectedPicture.getPath();
                    mPickPicture.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
                    mPickPicture.setOnClickListener(showOriginalPictureListener);
                } else {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = this.getContentResolver().query(selectedPicture, projection, null, null, null);
                    // A null cursor, an empty cursor or a missing column leaves the attachment
                    // unchanged; the cursor is closed in every case.
                    if (cursor != null) {
                        try {
                            int index = cursor.getColumnIndex(projection[0]);
                            if (cursor.moveToFirst() && index >= 0) {
                                mImagePath = cursor.getString(index);
                                mPickPicture.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
                                mPickPicture.setOnClickListener(showOriginalPictureListener);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            } else if (requestCode == PICK_FROM_CAMERA && mPictureUri != null) {
                // The camera wrote to the URI passed as EXTRA_OUTPUT, so its path becomes the new
                // attachment.
                mImagePath = mPictureUri.getPath();
                mPickPicture.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
                mPickPicture.setOnClickListener(showOriginalPictureListener);
            } else if (requestCode == ORIGINAL_PICTURE) {
                mImagePath = null;
                mPickPicture.setImageResource(R.drawable.ic_camera);
                mPickPicture.setOnClickListener(pickPictureListener);
            }
        }
    }

    /**
     * Builds and sends one page request. Example: on first load, mPage 1 and mShowType 1 call
     * TOPIC_DETAIL without a page parameter. A loadMore then raises mPage to 2 and calls
     * COMMENT_LIST with page=2. With the host filter even page 1 goes to COMMENT_LIST.
     */
    private void loadDatas(boolean isNew) {
        if (mTopicId != 0) {
            if (isNew)
                mPage = 1;
            // Shows the loading state in the status view, which is visible only while the list is
            // empty.
            ViewUtils.statusLoading(mStatus);
            Params params = new Params(this);
            params.put("group_id", mGroupId);
            params.put("topic_id", mTopicId);
            params.put("show_type", mShowType);
            HTTPREQ req;
            if (mPage == 1 && mShowType == 1) {
                req = HTTPREQ.TOPIC_DETAIL;
            } else {
                params.put("page", mPage);
                req = HTTPREQ.COMMENT_LIST;
            }

            // The handler gets copies of mPage and mShowType, so its callbacks judge the response
            // by the request that produced it even if the fields change in the meantime.
            req.execute("", params, new MyMBJsonHttpResponseHandler(this, mPage, mShowType));
        }
    }

    /**
     * Response handler for loadDatas. A page-1 response for filter 1 holds a result object with
     * the topic detail and the first comments; every other response is parsed as a plain comment
     * list.
     */
    private class MyMBJsonHttpResponseHandler extends MBJsonHttpResponseHandler {

        private int page;
        private int showType;

        public MyMBJsonHttpResponseHandler(Context context, int page, int showType) {
            super(context);
            this.page = page;
            this.showType = showType;
        }

        @Override
        protected void onMBRequestSuccess(JSONObject response) {
            super.onMBRequestSuccess(response);
            // isDestroy keeps the handler from touching views after the activity has gone.
            if (!isDestroy) {
                ViewUtils.statusEmpty(mStatus);
                List<Comment> comments;
                List<Comment> allComments = new ArrayList<Comment>();
                if(showType == 1 && page == 1) {
                    JSONObject result = (JSONObject)response.opt("result");
                    // The topic row is added only the first time; later page-1 responses, such as
                    // those after reloadData (which keeps row 0), add comments only.
                    if(!isDetailLoaded) {
                        isDetailLoaded = true;
                        String parseStr = result.optString("detail").toString();
                        Topic topic = PojoParser.parseTopicDirect(parseStr);
                        topicObject = topic;
                        // convertToComment lets the topic sit in the same list as the comments,
                        // and it is added ahead of this batch's comments.
                        allComments.add(topic.convertToComment());
                    }
                    String parseStr = result.optString("comment_list").toString();
                    comments = PojoParser.parseCommentsDirect(parseStr);
                } else {
                    MB.print("LOG_CAT", response.toString());
                    comments = PojoParser.parseComments(response.toString());
                }

                // End-of-list rule: an empty page, or a first page with fewer than 10 comments,
                // means there is no more. Example: page 1 with 7 comments sets mNoMore and shows
                // the no-more footer, while page 1 with 10 or more, or any later page with at
                // least one comment, clears it.
                if (comments.size() == 0) {
                    mNoMore = true;
                } else if (comments.size() < 10 && page == 1) {
                    mNoMore = true;
                    allComments.addAll(comments);
                } else {
                    mNoMore = false;
                    allComments.addAll(comments);
                }
                if (mNoMore) {
                    mListView.showFooterNoMore();
                } else {
                    mListView.hideFooterView();
                }

                mAdapter.addComments(allComments);

                // Restores the more button that a filter tap swapped for the spinner.
                progressView.setVisibility(View.GONE);
                moreView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onMBRequestFailure(JSONObject response) {
            super.onMBRequestFailure(response);
            // Undoes the loadMore increment so the next scroll retries the same page. Example:
            // loading page 3 fails while mPage is still 3, so mPage drops to 2 and the next
            // loadMore asks for 3 again. Page 1 is never stepped back, and a response whose page
            // no longer matches mPage leaves it alone.
            if (page > 1 && page == mPage) {
                mPage--;
            }
            ViewUtils.statusException(mStatus);
        }

        @Override
        protected void onMBRequestFinish() {
            super.onMBRequestFinish();
            if (!isDestroy) {
                // Passes false only for the page-1 detail request with the all filter, and true
                // for every comment-list request.
                mListView.completeLoad(!(page == 1 && showType == 1));
            }
        }

        @Override
        protected void onMBRequestError() {
            super.onMBRequestError();
            // Same page rollback as in the failure callback, followed by the network-error hook
            // and status.
            if (page > 1 && page == mPage) {
                mPage--;
            }
            onNetworkError();
            ViewUtils.statusNetworkError(mStatus);
        }

        @Override
        protected void onMBRequestException() {
            super.onMBRequestException();
            // Same page rollback as in the failure callback.
            if (page > 1 && page == mPage) {
                mPage--;
            }
            ViewUtils.statusException(mStatus);
        }
    }

    private void postComment() {
        final ProgressFragment fragment = ProgressFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "topicDetail");
        Params params = new Params(this);
        params.put("group_id", mGroupId);
        params.put("content", getRealComment(mComment.getText().toString()));
        params.put("topic_id", mTopicId);
        params.put("reply_comment_id", mReplyCommentId);
        if(!TextUtils.isEmpty(mImagePath)) {
            try {
                // If the compressed file cannot be produced, the reply is still sent without the
                // image.
                params.put("image",BitmapUtil.getSmallBitmapFile(TopicDetailActivity.this,mImagePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                MB.d("loge", "image file not found");
            }
        }

        MobclickAgent.onEvent(TopicDetailActivity.this, "post_reply");

        HTTPREQ.ADD_COMMENT.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                if (!isDestroy) {
                    MB.d("loge", "success, response: " + response.toString());
                    Status status = PojoParser.parseStatus(response.toString());
                    // A parsed status of 200 is the only case treated as success; any other code
                    // gives no toast and no reload.
                    if (status.getStatus() == 200) {
                        Toast.makeText(TopicDetailActivity.this, "回复成功", Toast.LENGTH_SHORT).show();
                        mReplyCommentId = 0;
                        mComment.setHint("我想说");
                        // After 500 ms the list reloads from page 1 so the new reply appears;
                        // reloadData also clears the text box and the attachment.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reloadData();
                                mListView.hideFooterView();
                            }
                        }, 500);
                        MobclickAgent.onEvent(TopicDetailActivity.this, "post_reply_success");
                    }
                }
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                MB.d("loge", "failure, response: " + response.toString());
                Toast.makeText(TopicDetailActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
                MobclickAgent.onEvent(TopicDetailActivity.this, "reply_failure", response.toString());
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                MB.d("loge", "error");
                Toast.makeText(TopicDetailActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
                onNetworkError();
                MobclickAgent.onEvent(TopicDetailActivity.this, "reply_failure", "网络错误");
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                MB.d("loge", "finish");
                fragment.dismiss();
            }
        });
    }

    /**
     * Deletes the current topic. On success it broadcasts the ACTION_RELOAD_TOPIC intent and then
     * finishes. Failures are only logged, and errors also run the network-error hook; the progress
     * dialog closes in the finish callback.
     */
    private void postDeleteTopic() {
        final ProgressFragment fragment = ProgressFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "topicDetail");
        MB.d("loge", "in postDeleteTopic");

        Params params = new Params(this);
        params.put("group_id", mGroupId);
        params.put("topic_id", mTopicId);

        HTTPREQ.DELETE_TOPIC.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                if (!isDestroy) {
                    MB.d("loge", "success response: " + response.toString());
                    Toast.makeText(TopicDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent("ACTION_RELOAD_TOPIC"));
                    finish();
                    ViewUtils.setReturnTransition(TopicDetailActivity.this);
                }
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                MB.d("loge", "failure response: " + response.toString());
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                MB.d("loge", "error");
                onNetworkError();
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                MB.d("loge", "finish");
                fragment.dismiss();
            }
        });
    }

    /**
     * Adapter over one flat list of Comment objects. Position 0 uses the detail layout and every
     * other position uses the comment layout, so the two view types never share recycled views.
     */
    private class TopicDetailItemAdapter extends BaseAdapter {

        private static final int TYPE_DETAIL = 0;
        private static final int TYPE_COMMENT = 1;
        private static final int TYPE_COUNT = 2;

        private List<Comment> comments = new ArrayList<Comment>();
        /**
         * True until the detail row's pictures have been inflated once; after that the picture
         * frames already in the container are reused by index.
         */
        private boolean isFirstLoad = true;

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_DETAIL : TYPE_COMMENT;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getCount() {
            return comments != null ? comments.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int type = getItemViewType(position);
            // A view is inflated only when none is offered for recycling; with two declared view
            // types, a recycled view always matches the layout for this position.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(TopicDetailActivity.this);
                if (type == TYPE_DETAIL) {
                    view = inflater.inflate(R.layout.list_item_forum_detail, parent, false);
                } else {
                    view = inflater.inflate(R.layout.list_item_forum_comment, parent, false);
                }

            }

            Comment comment = comments.get(position);

            Comment.ForumUserInfo userInfo = comment.getUser_info();

            ImageView userIcon = (ImageView) ViewHolder.get(view, R.id.forum_detail_user_icon);
            // The default avatar is set first, so a recycled row never shows the previous user's
            // picture while the new one loads or when there is none.
            userIcon.setImageResource(R.drawable.ic_default_avatar);
            String avatarUrl = userInfo != null ? userInfo.getAvatar_url() : null;
            if(!TextUtils.isEmpty(avatarUrl))
                getApp().imageLoader.displayImage(avatarUrl + "!70x70.jpg", userIcon, options);

            TextView userName = (TextView) ViewHolder.get(view, R.id.forum_detail_user_name);
            userName.setText(userInfo != null ? MyTextUtil.ignoreLineFeed(userInfo.getUser_name()) : "");

            TextView floor = (TextView) ViewHolder.get(view, R.id.forum_detail_floor);
            floor.setText(generateFloor(comment.getUser_floor()));

            TextView createTime = (TextView) ViewHolder.get(view, R.id.forum_detail_create_time);
            createTime.setText(comment.getComment_time());

            if (type == TYPE_DETAIL) {
                TextView title = (TextView) ViewHolder.get(view, R.id.forum_detail_title);
                // The detail row shows getReply_content in the title field and getComment_content
                // as the body.
                title.setText(comment.getReply_content());

                TextView content = (TextView) ViewHolder.get(view, R.id.forum_detail_content);
                content.setText(comment.getComment_content());

                LinearLayout pictureContainer = (LinearLayout) ViewHolder.get(view, R.id.forum_detail_picture_container);
                String[] pictures = comment.getImage_list();
                final Integer[][] imageInfos = comment.getImage_info_list();
                if (pictures == null || pictures.length == 0) {
                } else {
                    pictureContainer.setVisibility(View.VISIBLE);
                    // The first picture URL, with the suffix, becomes the share thumbnail.
                    shareImg = pictures[0] + "!70x70.jpg";
                    LayoutInflater inflater = LayoutInflater.from(TopicDetailActivity.this);
                    int item = 0;
                    for (final String url : pictures) {
                        if (!TextUtils.isEmpty(url)) {
                            View frameLayout;

                            // The first bind inflates and appends one frame per non-empty URL;
                            // later binds reuse the child at the same index, so rebinding does not
                            // add duplicate frames.
                            if(isFirstLoad) {
                                frameLayout = inflater.inflate(R.layout.partial_comment_picture, null);
                                pictureContainer.addView(frameLayout);
                            } else {
                                frameLayout = pictureContainer.getChildAt(item);
                                if(frameLayout == null) {
                                    frameLayout = inflater.inflate(R.layout.partial_comment_picture, null);
                                }
                            }

                            final ImageView imageView = (ImageView) frameLayout.findViewById(R.id.image);
                            final ImageView bgView = (ImageView) frameLayout.findViewById(R.id.img_bg);

                            final ProgressBar progressBar = (ProgressBar) ViewHolder.get(frameLayout, R.id.topic_progress);
                            // Sizing needs width and height entries for this picture; without them
                            // the frame keeps its layout size.
                            if(imageInfos != null && imageInfos.length > item && imageInfos[item] != null && imageInfos[item].length >=2) {
                                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                                // Width is the screen width minus 16dp, height follows the
                                // picture's aspect ratio, and a result taller than the screen is
                                // capped at screen height with the width scaled to match. Example:
                                // a 1080 px screen at density 3 gives 1080 - 48 = 1032; a 500 x
                                // 2000 picture would be 4128 tall, so on a 1920 px screen it
                                // becomes 480 x 1920.
                                params.width = getResources().getDisplayMetrics().widthPixels;
                                params.width -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8 + 8,
                                        getResources().getDisplayMetrics());
                                params.height = (int) (1.0 * params.width * imageInfos[item][1] / imageInfos[item][0]);
                                if(params.height > getResources().getDisplayMetrics().heightPixels) {
                                    params.height = getResources().getDisplayMetrics().heightPixels;
                                    params.width = (int) (1.0 * params.height * imageInfos[item][0] / imageInfos[item][1]);
                                }
                                imageView.setLayoutParams(params);

                                ViewGroup.LayoutParams params2 = bgView.getLayoutParams();
                                // The overlay gets the same size as the image, so the long-press
                                // target covers the picture exactly.
                                params2.width = params.width;
                                params2.height = params.height;
                                bgView.setLayoutParams(params2);
                            }

                            // Until loading completes, the image shows a light grey placeholder
                            // and a spinner, and the overlay stays invisible.
                            imageView.setBackgroundColor(Color.rgb(248, 248, 248));
                            imageView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            bgView.setVisibility(View.INVISIBLE);

                            // The overlay only becomes visible in onLoadingComplete, and an
                            // invisible view receives no touches, so a picture can be saved only
                            // after it has loaded.
                            bgView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    saveImageToFile(imageView, url);
                                    return true;
                                }
                            });
                            // Loads the IMAGE_640_4000 size variant of the URL from ImgUrlByRule;
                            // on completion the spinner is hidden and the placeholder colour is
                            // made transparent.
                            loadPhoto(imageView, ImgUrlByRule.getImgUrl(TopicDetailActivity.this, url, ImageSizeRule.IMAGE_640_4000), new ImageLoadingAdapter() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    progressBar.setVisibility(View.GONE);
                                    imageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                                    bgView.setVisibility(View.VISIBLE);
                                }
                            });
                            // item advances only for non-empty URLs, and that count indexes both
                            // the container children and imageInfos.
                            item++;
                        }
                    }
                    // Cleared after the first detail bind that had pictures; a topic without
                    // pictures leaves it true.
                    isFirstLoad = false;
                }

                TextView url = (TextView) ViewHolder.get(view, R.id.forum_detail_site_url);
                final String siteUrl = comment.getSite_url();
                // An empty site URL hides the link; otherwise tapping it opens WebViewActivity
                // with the banner turned off.
                if (TextUtils.isEmpty(siteUrl)) {
                    url.setVisibility(View.GONE);
                } else {
                    url.setVisibility(View.VISIBLE);
                    url.setText("查看链接：" + siteUrl);
                    url.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MobclickAgent.onEvent(getApplicationContext(), "out_link");
                            Intent intent = new Intent(TopicDetailActivity.this, WebViewActivity.class);
                            intent.putExtra("url", siteUrl);
                            intent.putExtra("showBanner", false);
                            startActivity(intent);
                        }
                    });
                }
            } else {
                ImageView replyIcon = (ImageView) ViewHolder.get(view, R.id.forum_detail_reply_icon);
                // The row's comment is stored as the tag so the activity's onClick can tell which
                // comment the reply icon belongs to.
                replyIcon.setTag(comment);
                replyIcon.setOnClickListener(TopicDetailActivity.this);

                LinearLayout replyTo = (LinearLayout) ViewHolder.get(view, R.id.forum_detail_reply_to);
                // A non-zero reply id means this comment answers another one, whose author, floor
                // and text are shown in the quote block.
                if (comment.getReply_comment_id() != 0) {
                    replyTo.setVisibility(View.VISIBLE);
                    Comment.ForumUserInfo replyUserInfo = comment.getReply_user_info();

                    TextView replyToUserName = (TextView) ViewHolder.get(view, R.id.forum_detail_reply_to_user_name);
                    replyToUserName.setText("@" + replyUserInfo.getUser_name());

                    TextView replyToFloor = (TextView) ViewHolder.get(view, R.id.forum_detail_reply_to_floor);
                    replyToFloor.setText(generateFloor(comment.getReply_floor()));

                    TextView replyToContent = (TextView) ViewHolder.get(view, R.id.forum_detail_reply_to_content);
                    if (TextUtils.isEmpty(comment.getReply_content())) {
                        replyToContent.setVisibility(View.GONE);
                    } else {
                        replyToContent.setVisibility(View.VISIBLE);
                        replyToContent.setText(comment.getReply_content());
                    }
                } else {
                    replyTo.setVisibility(View.GONE);
                }

                TextView content = (TextView) ViewHolder.get(view, R.id.forum_detail_comment_content);
                // Empty text hides the body, as for an image-only reply.
                if (TextUtils.isEmpty(comment.getComment_content())) {
                    content.setVisibility(View.GONE);
                } else {
                    content.setVisibility(View.VISIBLE);
                    content.setText(comment.getComment_content());
                }

                final String imageUrl = comment.getImage_url();
                final ImageView imageView = (ImageView) ViewHolder.get(view, R.id.forum_detail_comment_image);
                final ImageView bgView = (ImageView) ViewHolder.get(view, R.id.img_bg);
                final ProgressBar progressBar = (ProgressBar) ViewHolder.get(view, R.id.topic_progress);

                // Without an image URL the image, overlay and spinner are all hidden, so a
                // recycled row does not show an earlier row's picture.
                if (TextUtils.isEmpty(imageUrl)) {
                    imageView.setVisibility(View.GONE);
                    bgView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Same sizing as the detail pictures, but the height uses integer arithmetic.
                    // Example: a width of 1032 and an 800 x 1200 image give 1032 * 1200 / 800 =
                    // 1548 px.
                    if(comment.getImage_info() != null && comment.getImage_info().length == 2) {
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.width = getResources().getDisplayMetrics().widthPixels;
                        params.width -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8 + 8,
                                getResources().getDisplayMetrics());
                        params.height = params.width * comment.getImage_info()[1] / comment.getImage_info()[0];
                        if(params.height > getResources().getDisplayMetrics().heightPixels) {
                            params.height = getResources().getDisplayMetrics().heightPixels;
                            params.width = (int) (1.0 * params.height * comment.getImage_info()[0] / comment.getImage_info()[1]);
                        }
                        imageView.setLayoutParams(params);

                        ViewGroup.LayoutParams params2 = bgView.getLayoutParams();
                        params2.width = params.width;
                        params2.height = params.height;
                        bgView.setLayoutParams(params2);
                    }
                    imageView.setBackgroundColor(Color.rgb(248, 248, 248));
                    imageView.setVisibility(View.VISIBLE);
                    bgView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    bgView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            saveImageToFile(imageView, imageUrl);
                            return true;
                        }
                    });

                    loadPhoto(imageView, ImgUrlByRule.getImgUrl(TopicDetailActivity.this, imageUrl, ImageSizeRule.IMAGE_640_4000), new ImageLoadingAdapter() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progressBar.setVisibility(View.GONE);
                            imageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                            bgView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
            return view;
        }

        /**
         * Appends in order and refreshes; a null or empty list changes nothing and triggers no
         * redraw.
         */
        public void addComments(List<Comment> comments) {
            if (comments != null && comments.size() != 0) {
                this.comments.addAll(comments);
                notifyDataSetChanged();
            }
        }

        /**
         * Keeps only the first entry, which is the topic row once it has loaded, so a reload
         * appends fresh comments after it; a list with one or no entries is left as it is.
         */
        public void clearComments() {
            if (comments.size() > 1) {
                comments = comments.subList(0, 1);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 0 gives the host label 楼主, 1 to 3 give fixed names, and any other value gives the number
     * with 楼 appended; for example, 7 gives 7楼.
     */
    private String generateFloor(int floor) {
        return floor == 0 ? "楼主" : floor == 1 ? "沙发" : floor == 2 ? "板凳" : floor == 3 ? "地板" : String.valueOf(floor) + "楼";
    }

    private boolean check() {
        boolean valid = false;
        String comment = getRealComment(mComment.getText().toString());
        if (TextUtils.isEmpty(comment) && TextUtils.isEmpty(mImagePath)) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Opens LoginActivity when the stored profile is not logged in and returns false, so the
     * caller does not post.
     */
    private boolean isLogin() {
        boolean isLogin = false;
        isLogin = ProfileConstant.getInstance(this).getIsLogin();
        if(isLogin) {
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        return isLogin;
    }

    private String getRealComment(String comment) {
        return comment.startsWith("@") ? comment.substring(comment.indexOf(" ") + 1) : comment;
    }

    /**
     * Asks the input method to show the keyboard for the view that has just been given focus.
     */
    private void showInput(View v) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
    }

    private void regToWx() {
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.registerApp(APP_ID);
    }

    /**
     * Example: type "webpage" at 12345 ms gives "webpage12345"; a null type gives just the
     * millisecond count.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Long-press handler for pictures: it takes the image view's current rendering from its
     * drawing cache, vibrates for 25 ms, and shows a bottom sheet with a dim layer behind it. If
     * the cache yields no bitmap, nothing is shown.
     */
    private void saveImageToFile(final ImageView imgView, final String url) {
        imgView.setDrawingCacheEnabled(true);
        Bitmap bitmap;
        if (imgView.getDrawingCache() != null) {
            // The bitmap is taken while caching is enabled, before the cache is switched off
            // again.
            bitmap = Bitmap.createBitmap(imgView.getDrawingCache(true));
        } else {
            bitmap = null;
        }
        imgView.setDrawingCacheEnabled(false);
        if (bitmap != null) {
            final Bitmap bitmap1 = bitmap;
            Vibrator vibrator = (Vibrator) getSystemService(android.content.Context.VIBRATOR_SERVICE);
            vibrator.vibrate(25);

            View layoutView = LayoutInflater.from(this).inflate(R.layout.simple_dialog_down_list, null);
            final PopupWindow mPopupWindowDial = new PopupWindow(layoutView, WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            mPopupWindowDial.setAnimationStyle(R.style.down_popwin_anim_style);
            mPopupWindowDial.setOutsideTouchable(true);
            mPopupWindowDial.setBackgroundDrawable(new ColorDrawable(0));

            LinearLayout mLayout = new LinearLayout(getApplication());
            int mRed = 0;
            int mGreen = 0;
            int mBlue = 0;
            int mAlpha = 153;
            mLayout.setBackgroundColor(Color.argb(mAlpha, mRed, mGreen, mBlue));
            final PopupWindow mBackgroundPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            mBackgroundPopupWindow.setAnimationStyle(R.style.popwin_anim_style_bg);

            mPopupWindowDial.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mBackgroundPopupWindow.dismiss();
                }
            });

            TextView saveBtn = (TextView) layoutView.findViewById(R.id.img_save);
            // When FileCache reports the URL in either its files or its cache, the save button is
            // disabled and labelled as already saved; otherwise a tap saves the captured bitmap.
            if (!fileCache.existInFile(url) && !fileCache.existInCache(url)) {
                saveBtn.setText("保存");
                saveBtn.setTextColor(getResources().getColor(R.color.green));
                saveBtn.setEnabled(true);
                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final int result = fileCache.saveToFile(url, bitmap1);
                        mPopupWindowDial.dismiss();
                        // saveToFile results 0 to 2 index the image_save_state string array for
                        // the toast, and any other result shows nothing. The toast is posted 500
                        // ms later, after the sheet has been dismissed.
                        switch (result) {
                            case 0:
                            case 1:
                            case 2:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String saveStateTxt = getResources().getStringArray(R.array.image_save_state)[result];
                                        Toast.makeText(getApplicationContext(), saveStateTxt, Toast.LENGTH_SHORT).show();
                                    }
                                }, 500);
                                break;
                            default:
                                break;
                        }

                    }
                });
            } else {
                saveBtn.setText("图片已保存");
                saveBtn.setTextColor(getResources().getColor(R.color.gray));
                saveBtn.setEnabled(false);
            }


            layoutView.findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPopupWindowDial.dismiss();
                }
            });
            // Dim layer first, then the sheet, both anchored at the bottom of the main layout.
            mBackgroundPopupWindow.showAtLocation(findViewById(R.id.topic_detail_main), Gravity.BOTTOM, 0, 0);
            mPopupWindowDial.showAtLocation(findViewById(R.id.topic_detail_main), Gravity.BOTTOM, 0, 0);
        }

    }
}
