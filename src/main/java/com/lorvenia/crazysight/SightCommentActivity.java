/*
 * Screen for writing a review of a sight: the user chooses the sight, types the review and
 * optional restaurant and traffic notes, picks recommend or bad, and attaches photos from the
 * gallery or the camera. Each picked photo path is kept in mPicturePaths and shown as a thumbnail
 * in image_container. mLastPosition counts the thumbnails and hides the add button at three.
 * Tapping a thumbnail opens OriginalPictureActivity, whose result removes that photo from both the
 * list and the container. Publishing runs check, then isLogin, then postComment, which uploads the
 * fields and downscaled photos and closes the screen on success.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.util.BitmapUtil;
import com.lorvenia.crazysight.util.DensityUtil;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.StorageHelper;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.PickPictureDialogFragment;
import com.lorvenia.crazysight.widget.ProgressFragment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SightCommentActivity extends BaseActivity implements View.OnClickListener, PickPictureDialogFragment.PickPictureListener {
    /**
     * Consecutive request codes 0 to 3 that onActivityResult uses to tell apart gallery, camera,
     * photo viewer and sight search results.
     */
    private final static int PICK_FROM_GALLERY = 0;
    private final static int PICK_FROM_CAMERA = PICK_FROM_GALLERY + 1;
    private final static int ORIGINAL_PICTURE = PICK_FROM_CAMERA + 1;
    private final static int PICK_SIGHT = ORIGINAL_PICTURE + 1;

    private ImageView btn_pick_img;
    private ImageView picked_img;
    private LinearLayout image_container;
    private EditText comment_content;
    private EditText restaurant_info;
    private EditText traffic_info;
    private RadioGroup radioGroup;
    private RadioButton recommend;
    private RadioButton bad;
    private TextView sight_name;
    private TextView picked_sight_name;
    private String sightName;
    private long sightId;
    /**
     * Output URI handed to the camera in pickFromCamera and read back on PICK_FROM_CAMERA, since
     * the camera result intent is not used; it is saved in instance state so it survives
     * recreation while the camera is open.
     */
    private Uri mPictureUri;
    private String commentContent;
    /**
     * Number of thumbnails shown; addImg increments it and the ORIGINAL_PICTURE result decrements
     * it, and it decides when the add button is hidden or shown again.
     */
    private int mLastPosition = 0;
    /**
     * Index i here is passed to removeImg as the child index in image_container, so both must stay
     * in the same order.
     */
    private List<String> mPicturePaths = new ArrayList<String>();
    private boolean isFromDetail = false;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.sight_comment);

        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("景点点评");
        final TextView padding = (TextView) findViewById(R.id.banner_action_text);
        padding.setText("发布");
        padding.setVisibility(View.VISIBLE);
        padding.setOnClickListener(this);

        btn_pick_img = (ImageView) findViewById(R.id.add_image_btn);
        btn_pick_img.setOnClickListener(this);

        image_container = (LinearLayout) findViewById(R.id.image_container);

        sight_name = (TextView) findViewById(R.id.picked_sight_name);
        sight_name.setOnClickListener(this);

        sightName = getIntent().getStringExtra("sightName");
        // Defaults to 0 when the caller passes no id.
        sightId = getIntent().getLongExtra("sightId", 0);

        isFromDetail = getIntent().getBooleanExtra("isFromDetail", false);

        if (null != sightName && !TextUtils.isEmpty(sightName)) {
            // The ">>" suffix is display only; check() splits it off to recover the name.
            sight_name.setText(sightName + ">>");
        }
        comment_content = (EditText) findViewById(R.id.comment_content);
        traffic_info = (EditText) findViewById(R.id.traffic_info);
        restaurant_info = (EditText) findViewById(R.id.restaurant_info);
        radioGroup = (RadioGroup) findViewById(R.id.support_radio);
        recommend = (RadioButton) findViewById(R.id.recommend);
        bad = (RadioButton) findViewById(R.id.bad);

        ViewGroup.LayoutParams lp = recommend.getLayoutParams();
        ViewGroup.LayoutParams blp = bad.getLayoutParams();
        // Sizes the two vote buttons to share the screen width minus 40dp at a 29:6 ratio, e.g.
        // 1080px wide at density 3: 1080 - 120 = 960, halved to 480 wide, 480 * 6 / 29 = 99 high.
        lp.width = getResources().getDisplayMetrics().widthPixels;
        lp.width -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        lp.width = lp.width / 2;
        lp.height = (int) (1.0 * lp.width * 6 / 29);
        blp.width = lp.width;
        blp.height = lp.height;
        recommend.setLayoutParams(lp);
        bad.setLayoutParams(blp);

        // After recreation mPicturePaths starts empty, so re-adding each saved path through addImg
        // rebuilds the list, the thumbnails and mLastPosition together without duplicates.
        if (savedBundleInstance != null) {
            mPictureUri = savedBundleInstance.getParcelable("pictureUri");
            ArrayList<String> savedPaths = savedBundleInstance.getStringArrayList("picturePaths");
            if (savedPaths != null) {
                for (String path : savedPaths) {
                    addImg(path);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pictureUri", mPictureUri);
        outState.putStringArrayList("picturePaths", (ArrayList<String>) mPicturePaths);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // A file URI already carries a path; any other URI is resolved through the MediaStore
            // DATA column, and nothing is added if the query returns no cursor, no row or no such
            // column.
            if (requestCode == PICK_FROM_GALLERY && intent != null) {
                Uri selectedPicture = intent.getData();
                if ("file".equals(selectedPicture.getScheme())) {
                    addImg(selectedPicture.getPath());
                } else {
                    String[] projection = new String[]{MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedPicture,
                            projection, null, null, null);
                    if (cursor != null) {
                        try {
                            // Only the first row is read.
                            if (cursor.moveToNext()) {
                                int columnIndex = cursor.getColumnIndex(projection[0]);
                                if (columnIndex >= 0) {
                                    String picturePath = cursor.getString(columnIndex); // 获取照片路径
                                    MB.d("loge", "picturePath: " + picturePath);
                                    addImg(picturePath);
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            } else if (requestCode == PICK_FROM_CAMERA) {
                // The camera wrote to the URI created in pickFromCamera, so its path part is used
                // as the photo path.
                if (mPictureUri != null) {
                    MB.d("loge", "selectedPicture: " + mPictureUri.toString());
                    addImg(mPictureUri.getPath());
                }
            } else if (requestCode == ORIGINAL_PICTURE && intent != null) {
                String imgPath = intent.getStringExtra("imagePath");
                // The viewer returns the path to delete; its index is used for both the path list
                // and the container child, keeping the two in step.
                int index = mPicturePaths.indexOf(imgPath);
                mPicturePaths.remove(index);
                mLastPosition--;
                removeImg(index);
                // Dropping below three photos makes the add button available again.
                if (mLastPosition < 3) {
                    btn_pick_img.setVisibility(View.VISIBLE);
                }

            } else if (requestCode == PICK_SIGHT && intent != null) {
                // SearchActivity returns its choice under "sight_id" and "sight_name", not the
                // keys used by the launching intent.
                sightId = intent.getLongExtra("sight_id", 0);
                sightName = intent.getStringExtra("sight_name");
                if (null != sightName && !TextUtils.isEmpty(sightName)) {
                    sight_name.setText(sightName + ">>");
                }
            }
        }

    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            finish();
            ViewUtils.setReturnTransition(this);
        } else if (id == R.id.banner_action_text) {
            // The && short-circuits, so isLogin, which may open the login screen, runs only after
            // the form passes validation.
            if (check() && isLogin()) {
                postComment();
            }
        } else if (id == R.id.add_image_btn) {
            PickPictureDialogFragment dialogFragment = new PickPictureDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "reviews");
        } else if (id == R.id.picked_sight_name) {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("from_comments", true);
            startActivityForResult(intent, PICK_SIGHT);
        }
    }

    @Override
    public void pickFromGallery() {
        // Opens a picker over external images; the chosen URI comes back in onActivityResult under
        // PICK_FROM_GALLERY.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, PICK_FROM_GALLERY);
    }

    @Override
    public void pickFromCamera() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no output URI can be created, a toast asks the user to check the SD card and the
        // camera is not launched.
        mPictureUri = StorageHelper.getOutputMediaFileUri(this);
        if (mPictureUri == null) {
            Toast.makeText(this, "请检查SD卡", Toast.LENGTH_SHORT).show();
        } else {
            i.putExtra(MediaStore.EXTRA_OUTPUT,
                    mPictureUri);
            startActivityForResult(i, PICK_FROM_CAMERA);
        }
    }

    private boolean check() {
        boolean result = true;

        // Strips the ">>" suffix, e.g. "West Lake>>" gives "West Lake"; a blank label or the
        // placeholder "选择景点名" counts as no sight chosen.
        String sight_name_string = sight_name.getText().toString().split(">>")[0];
        if (TextUtils.isEmpty(sight_name_string) || "选择景点名".equals(sight_name_string)) {
            Toast.makeText(SightCommentActivity.this, "请先选择景点~", Toast.LENGTH_SHORT).show();
            result = false;
        } else if (TextUtils.isEmpty(comment_content.getText().toString())) {
            Toast.makeText(SightCommentActivity.this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;

    }

    private boolean isLogin() {
        boolean result = false;
        // When not logged in, the login screen opens and false is returned, so the user has to tap
        // publish again after logging in.
        if (ProfileConstant.getInstance(this).getIsLogin()) {
            result = true;
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            ViewUtils.setEnterTransition(this);
        }
        return result;
    }

    private int getSupport() {

        // Maps the checked button to the value sent as "support": 1 for recommend, 2 for bad, and
        // 1 when nothing or another id is checked.
        int checkedId = radioGroup.getCheckedRadioButtonId();
        int result = 1;
        switch (checkedId) {
            case R.id.recommend:
                result = 1;
                break;
            case R.id.bad:
                result = 2;
                break;
        }

        return result;
    }

    private void postComment() {
        // The progress dialog is dismissed in onMBRequestFinish.
        final ProgressFragment progressFragment = ProgressFragment.newInstance();
        progressFragment.show(getSupportFragmentManager(), "newComment");
        Params params = new Params(this);
        params.put("content", comment_content.getText().toString());
        params.put("support", getSupport());
        params.put("scenery_id", sightId);
        MB.d("loge", "comment qingqiu: " + sightId);
        if (!TextUtils.isEmpty(restaurant_info.getText().toString())) {
            params.put("restaurant_info", restaurant_info.getText().toString());
        }
        if (!TextUtils.isEmpty(traffic_info.getText().toString())) {
            params.put("traffic_info", traffic_info.getText().toString());
        }
        // Each photo is downscaled by BitmapUtil.getSmallBitmapFile and attached as a stream under
        // "temp_" plus its index; a missing file is logged and skipped, so keys can have gaps,
        // e.g. temp_0 and temp_2.
        for (int i = 0; i < mPicturePaths.size(); i++) {
            try {
                params.put("temp_" + i, new FileInputStream(BitmapUtil.getSmallBitmapFile(this, mPicturePaths.get(i))));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                MB.d("loge", "image file not found");
            }
        }
        HTTPREQ.ADD_SIGHT_COMMENT.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.d("loge", "success, response: " + response.toString());
                // Only success closes the screen; failure and error leave the form filled in so
                // the user can retry.
                Toast.makeText(SightCommentActivity.this, "发表成功", Toast.LENGTH_SHORT).show();
                SightCommentActivity.this.finish();
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                MB.d("loge", "failure, response: " + response.toString());
                Toast.makeText(SightCommentActivity.this, "发表失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                // Network errors also go to BaseActivity's onNetworkError before the toast.
                SightCommentActivity.this.onNetworkError();
                MB.d("loge", "error");
                Toast.makeText(SightCommentActivity.this, "发表失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
                MB.d("loge", "finish");
                progressFragment.dismiss();
            }
        });
    }

    private void addImg(String path) {

        // Thumbnails are 80dp wide with a 10dp left margin, converted to pixels for the current
        // density.
        int img_margin_value = DensityUtil.dip2px(SightCommentActivity.this, 10);
        int img_width = DensityUtil.dip2px(SightCommentActivity.this, 80);

        // A null or empty path is ignored, leaving the list, views and count unchanged.
        if (!TextUtils.isEmpty(path)) {
            mPicturePaths.add(path);
            picked_img = new ImageView(SightCommentActivity.this);
            picked_img.setImageBitmap(BitmapUtil.getSmallBitmap(path));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(img_width, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(img_margin_value, 0, 0, 0);
            picked_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image_container.addView(picked_img, params);
            // The tag holds the path so the click listener can tell the viewer which photo was
            // tapped.
            picked_img.setTag(path);
            picked_img.setOnClickListener(mImageViewOnClickListener);
            mLastPosition++;
            // Hides the add button once three thumbnails are shown.
            if (mLastPosition >= 3) {
                btn_pick_img.setVisibility(View.GONE);
            }
        }
    }

    private void removeImg(int i) {
        // Removes the thumbnail at the same index as the removed path.
        ImageView removeView = (ImageView) image_container.getChildAt(i);
        image_container.removeView(removeView);
    }

    /**
     * Opens the full-size viewer with every path and the tapped one; a returned "imagePath" is
     * handled as a removal under ORIGINAL_PICTURE.
     */
    private final View.OnClickListener mImageViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String imgPath = (String) view.getTag();
            Intent intent = new Intent(SightCommentActivity.this, OriginalPictureActivity.class);
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("allPaths", (ArrayList<String>) mPicturePaths);
            bundle.putString("imagePath", imgPath);
            intent.putExtras(bundle);
            startActivityForResult(intent, ORIGINAL_PICTURE);
            ViewUtils.setEnterTransition(SightCommentActivity.this);
        }
    };

}
