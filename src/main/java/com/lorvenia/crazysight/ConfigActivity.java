/*
 * Lets the user edit their profile: phone, real name and ID card for everyone, plus nickname and
 * avatar when logged in. Saving validates the inputs and writes them to the local profile. For a
 * logged-in user it also starts an upload of the profile and any newly chosen avatar before the
 * screen closes. An avatar is chosen through PickPictureDialogFragment, which calls
 * pickFromGallery or pickFromCamera; onActivityResult then records the image path in mImagePath
 * for postUpdateUserInfo to upload.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.Config;
import com.lorvenia.crazysight.util.BitmapUtil;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.StorageHelper;
import com.lorvenia.crazysight.util.ValidateUtil;
import com.lorvenia.crazysight.widget.PickPictureDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class ConfigActivity extends BannerActivity implements View.OnClickListener, PickPictureDialogFragment.PickPictureListener {

    /**
     * Request codes that let onActivityResult tell a gallery result from a camera result.
     */
    private final static int PICK_FROM_GALLERY = 0;
    private final static int PICK_FROM_CAMERA = 1;

    private EditText mNicknameView;
    private ImageView mAvatar;
    private TextView mModifyAvatar;
    private TextView mTelView;
    private TextView mNameView;
    private TextView mCardView;
    /**
     * Path of the avatar picked on this screen; it stays null until a pick succeeds, and then no
     * avatar is uploaded.
     */
    private String mImagePath;
    /**
     * Where the camera is told to write its photo; the camera result handler reads the picture
     * from here, not from the returned intent.
     */
    private Uri mPictureUri;
    private boolean isDestroy = false;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        // Restores the camera output Uri when the activity was recreated while the camera app was
        // open, so the camera result can still be found.
        if (savedBundleInstance != null) {
            mPictureUri = savedBundleInstance.getParcelable("pictureUri");
        }

        // Only the logged-in layout has the avatar and nickname views, so mAvatar and
        // mNicknameView stay null otherwise.
        if(mProfileConstant.getIsLogin()) {
            setContentView(R.layout.config_login_activity);

            mAvatar = (ImageView) findViewById(R.id.config_avatar);
            mModifyAvatar = (TextView) findViewById(R.id.config_modify_avatar);
            mModifyAvatar.setOnClickListener(this);

            mNicknameView = (EditText) findViewById(R.id.config_nickname);
            mNicknameView.setText(mProfileConstant.getNickname());
            MB.d("loge", "avatar: "+mProfileConstant.getAvatar()+"; avatar url: "+mProfileConstant.getAvatarUrl());
            if (!TextUtils.isEmpty(mProfileConstant.getAvatarUrl())) {
                // Loaded only when a URL is stored; a fixed size suffix is appended to the stored
                // URL.
                loadPhoto(mAvatar, mProfileConstant.getAvatarUrl() + "!70x70.jpg");
            }
        }else{
            setContentView(R.layout.config_activity);
        }

        // Both layouts must contain these three ids as EditText views, since they are looked up
        // whatever the login state.
        mTelView = (EditText)findViewById(R.id.tel);
        mNameView = (EditText)findViewById(R.id.config_name);
        mCardView = (EditText)findViewById(R.id.user_card);

        setBannerTitle("修改资料");

        findViewById(R.id.config_save).setOnClickListener(this);
        mTelView.setText(ProfileConstant.getInstance(this).getMobile());
        mNameView.setText(ProfileConstant.getInstance(this).getUsername());
        mCardView.setText(ProfileConstant.getInstance(this).getCard());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.config_save:

                String tel = mTelView.getText().toString();
                String name = mNameView.getText().toString();
                String card = mCardView.getText().toString();

                // Phone and ID card are checked only when non-empty, so blank fields pass and are
                // saved as empty strings.
                if(!ValidateUtil.validateNumber(tel)&&tel.length()>0){
                    Toast.makeText(this,"手机号码不正确",Toast.LENGTH_SHORT).show();
                } else if(!ValidateUtil.validateCard(card)&&card.length()>0){
                    Toast.makeText(this,"身份证号码不正确",Toast.LENGTH_SHORT).show();
                } else {
                    // These are stored before the nickname check, so they are kept even when a
                    // too-long nickname stops the save; only the nickname, the upload and the exit
                    // are skipped.
                    ProfileConstant.getInstance(this).setMobile(tel);
                    ProfileConstant.getInstance(this).setUsername(name);
                    ProfileConstant.getInstance(this).setCard(card);
                    if (mProfileConstant.getIsLogin()) {
                        String nickname = mNicknameView.getText().toString();
                        // The limit is on String length: a 16-character nickname is rejected and
                        // the screen stays open, while 15 characters pass.
                        if (!TextUtils.isEmpty(nickname) && nickname.length() > 15) {
                            Toast.makeText(this, "昵称不能超过15个字", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mProfileConstant.setNickname(nickname);
                        // Runs asynchronously. exit() below runs without waiting; the success
                        // handler stores the result even after the screen closes.
                        postUpdateUserInfo();

                    }
                    exit();
                }
                break;
            // The dialog answers through the PickPictureListener methods below.
            case R.id.config_modify_avatar:
                PickPictureDialogFragment dialog = new PickPictureDialogFragment();
                dialog.show(getSupportFragmentManager(), "config");
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera Uri for onCreate to restore.
        outState.putParcelable("pictureUri", mPictureUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves mImagePath and the shown avatar as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_FROM_GALLERY && data != null) { // from gallery
                Uri uri = data.getData();
                // A file Uri is read straight from its path; any other Uri is turned into a file
                // path through the MediaStore DATA column.
                if ("file".equals(uri.getScheme()) && mAvatar != null && uri.getPath() != null) { // from file manager
                    Bitmap bm = BitmapUtil.getSmallBitmap(uri.getPath());
                    if (bm != null) {
                        mImagePath = uri.getPath();
                        mAvatar.setImageBitmap(bm);
                    }
                } else { // from gallery
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null) {
                        try {
                            // Only the first row is read; a missing column or empty path keeps the
                            // previous choice.
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(projection[0]);
                                String path = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                                if (!TextUtils.isEmpty(path)) {
                                    mImagePath = path;
                                    mAvatar.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            } else if (requestCode == PICK_FROM_CAMERA && mPictureUri != null) { // from camera
                // The camera result is read from the Uri set in pickFromCamera, not from data.
                mImagePath = mPictureUri.getPath();
                mAvatar.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
            }
        }
    }

    @Override
    public void pickFromGallery() {
        // resolveActivity makes sure some app can handle the intent, since startActivityForResult
        // throws when none can.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, PICK_FROM_GALLERY);
        } else {
            Toast.makeText(this, "无法启动", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null Uri means no output file could be made, so the camera is not started.
        mPictureUri = StorageHelper.getOutputMediaFileUri(this);
        if (mPictureUri == null) {
            Toast.makeText(this, "请检查SD卡", Toast.LENGTH_SHORT).show();
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, PICK_FROM_CAMERA);
            } else {
                Toast.makeText(this, "无法启动", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends a scaled copy of the picked avatar, if any, plus nickname, phone and real name; the ID
     * card is kept only locally. If the scaled file cannot be made, the other fields are still
     * sent without an avatar.
     */
    private void postUpdateUserInfo() {
        Params params = new Params(this);
        // 有选择新头像时一并上传
        if (!TextUtils.isEmpty(mImagePath)) {
            try {
                File file = BitmapUtil.getSmallBitmapFile(this, mImagePath);
                params.put("avatar", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                MB.d("loge", "image file not found");
            }
        }
        params.put("nick_name", mNicknameView.getText().toString());
        params.put("contacts_phone", mTelView.getText().toString());
        params.put("name", mNameView.getText().toString());
        // On success the returned avatar URL replaces the stored one. The toast uses the
        // application context because the activity may already have exited by then.
        HTTPREQ.UPDATE_USER_INFO.execute("", params, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                MB.d("loge", "saved response: "+response.toString());
                Config config = PojoParser.parseConfig(response.toString());
                mProfileConstant.setAvatarUrl(config.getAvatar_url());
                Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
                Toast.makeText(ConfigActivity.this, "失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                Toast.makeText(ConfigActivity.this, "错误", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();

            }
        });
    }

    @Override
    public void onDestroy() {
        isDestroy = true;
        super.onDestroy();
    }
}
