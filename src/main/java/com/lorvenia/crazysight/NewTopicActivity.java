/*
 * Lets the user write a topic with a title, a body and up to five pictures, then posts it to the
 * group named in the launching intent. Pictures picked in PickPictureDialogFragment come from the
 * gallery or the camera and return through onActivityResult. There addPicture keeps mPicturePaths
 * and the thumbnails in mPictureRow1 in step. Tapping a thumbnail opens OriginalPictureActivity,
 * whose result removes that picture and redraws the row. The paths and the pending camera URI
 * survive recreation, and posting validates with check, uploads the fields plus a downsized copy
 * of each picture, and on success broadcasts a reload and closes.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.util.BitmapUtil;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.StorageHelper;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.PickPictureDialogFragment;
import com.lorvenia.crazysight.widget.ProgressFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewTopicActivity extends BaseActivity implements View.OnClickListener, PickPictureDialogFragment.PickPictureListener {

	private EditText mTopicTitle;
	private EditText mTopicContent;
	private LinearLayout mPictureRow1;
	
	private List<String> mPicturePaths;
	/**
	 * Kept equal to mPicturePaths.size(): addPicture increments it with each add and the
	 * ORIGINAL_PICTURE result decrements it with each removal, so it both indexes the next empty
	 * thumbnail slot and enforces the five-picture limit.
	 */
	private int mLastPosition = 0;	//下一张图片在row1中的位置
	
	/**
	 * Group the topic is posted to; stays 0 if the activity started with no extras, and becomes 2
	 * if extras exist but lack group_id.
	 */
	private long mGroupId;
	
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private static final int PICK_FROM_GALLERY = 0;
	private static final int PICK_FROM_CAMERA = 1;
	private static final int ORIGINAL_PICTURE = 2;
	/**
	 * Output URI handed to the camera; the PICK_FROM_CAMERA branch reads the picture from this
	 * field rather than from the result intent, so it is also kept in the saved state in case the
	 * activity is recreated while the camera runs.
	 */
	private Uri mPictureUri;
	
	public NewTopicActivity() {
		// Created in the constructor so addPicture can already use it during onCreate's restore
		// step; onSaveInstanceState casts it to ArrayList, which holds because the field is never
		// reassigned.
		mPicturePaths= new ArrayList<String>();
	}
	
	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.new_topic_activity);

		findViewById(R.id.back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("发贴");
		TextView post = (TextView) findViewById(R.id.banner_action_text);
		post.setText("发表");
		post.setVisibility(View.VISIBLE);
		post.setOnClickListener(this);
		mTopicTitle = (EditText) findViewById(R.id.new_topic_title);
		mTopicContent = (EditText) findViewById(R.id.new_topic_content);
		findViewById(R.id.new_topic_pick_picture).setOnClickListener(this);
		mPictureRow1 = (LinearLayout) findViewById(R.id.new_topic_picture_row1);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			mGroupId = bundle.getLong("group_id", 2L);
		}

		// Pictures are re-added one by one through addPicture, so the thumbnails and mLastPosition
		// are rebuilt along with the list rather than restored separately.
		if (savedBundleInstance != null) {
			mPictureUri = savedBundleInstance.getParcelable("pictureUri");
			ArrayList<String> savedPaths = savedBundleInstance.getStringArrayList("picturePaths");
			if (savedPaths != null) {
				for (String path : savedPaths) {
					addPicture(path);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
        	MB.d("loge", "requestCode: " + requestCode + "; resultCode: " + resultCode + "; data: " + data.toString());
        } else {
            MB.d("loge", "requestCode: " + requestCode + "; resultCode: " + resultCode + "; data: null");
        }
        
        // Cancelled or failed picks change nothing; every branch below assumes a successful
        // result.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == PICK_FROM_GALLERY && data != null) {
        	Uri selectedPicture = data.getData();
        	
        	// A file URI already carries the path; any other URI, such as a media store content
        	// URI, is resolved to a file path through the DATA column, and if the cursor is null,
        	// empty or lacks that column nothing is added.
        	if("file".equals(selectedPicture.getScheme())) {
        		addPicture(selectedPicture.getPath());
        		
        	} else{
        		String[] column = { MediaStore.Images.Media.DATA };
        		Cursor cursor = getContentResolver().query(selectedPicture, column, null, null, null);
        		if (cursor != null) {
        			try {
        				int columnIndex = cursor.getColumnIndex(column[0]);
        				if (cursor.moveToNext() && columnIndex >= 0) {
        					String picturePath = cursor.getString(columnIndex);
        					MB.d("loge", "picturePath: " + picturePath);
        					addPicture(picturePath);
        				}
        			} finally {
        				cursor.close();
        			}
        		}
        	}
        } else if(requestCode == PICK_FROM_CAMERA) {
        	if(mPictureUri != null) {
        		MB.d("loge", "selectedPicture: " + mPictureUri.toString());
        		// The camera wrote to the URI made in pickFromCamera, so its path is used even
        		// when data is null.
        		addPicture(mPictureUri.getPath());
        	}
        	
        } else if(requestCode == ORIGINAL_PICTURE && data != null) {
        	String imagePath = data.getStringExtra("imagePath");
        	// The viewer returns the path of the picture to drop; after removal the later paths
        	// shift left and refreshPictureContainer redraws every slot. Example: with paths A, B,
        	// C and B removed, the slots show A and C, the third is cleared, and mLastPosition
        	// goes from 3 to 2.
        	int index = mPicturePaths.indexOf(imagePath);
        	mPicturePaths.remove(index);
        	mLastPosition--;
        	refreshPictureContainer();
        }
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
		case R.id.back:
			finish();
			ViewUtils.setReturnTransition(this);
			break;
			
		case R.id.banner_action_text:
			// Nothing is sent unless both the title and the content are non-empty.
			if(check()) {
				postTopic();
			}
			break;

		case R.id.new_topic_pick_picture:
			MobclickAgent.onEvent(this, "post_topic_photo");
			PickPictureDialogFragment newFragment = new PickPictureDialogFragment();
			newFragment.show(getSupportFragmentManager(), "newTopic");
			break;
		}
	}
	
	@Override
	public void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PICK_FROM_GALLERY);
	}

	@Override
	public void pickFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A null URI means no output file could be made; the user is told to check the SD card and
		// the camera is not started.
		mPictureUri = StorageHelper.getOutputMediaFileUri(this);
		if(mPictureUri == null) {
			Toast.makeText(this, "请检查SD卡", Toast.LENGTH_SHORT).show();
		} else{
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
			startActivityForResult(intent, PICK_FROM_CAMERA);
		}
	}

	private void postTopic() {
		
		// The progress dialog stays up until onMBRequestFinish dismisses it, whatever the outcome.
		final ProgressFragment fragment = ProgressFragment.newInstance();
		fragment.show(getSupportFragmentManager(), "newTopic");
		MobclickAgent.onEvent(this, "post_topic");
		
		Params params = new Params(NewTopicActivity.this);
		params.put("title", mTopicTitle.getText().toString());
		params.put("content", mTopicContent.getText().toString());
		params.put("group_id", mGroupId);
		
		MB.d("loge", "picture paths: " + mPicturePaths.toString());
		// Each picture is sent as a stream named temp_0, temp_1 and so on in list order, read from
		// the smaller file BitmapUtil makes; a picture whose file cannot be opened is logged and
		// left out while the post still goes ahead, leaving a gap in the numbering.
		for(int i = 0; i < mPicturePaths.size(); i++) {
			try {
				params.put("temp_" + i, new FileInputStream(BitmapUtil.getSmallBitmapFile(this, mPicturePaths.get(i))));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				MB.d("loge", "image file not found");
			}
		}
		
		HTTPREQ.NEW_TOPIC.execute("", params, new MBJsonHttpResponseHandler(NewTopicActivity.this) {
			
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				// isDestroy guards the UI work, since the reply can arrive after the activity is
				// gone.
				if(!isDestroy) {
					MB.d("loge", "success, response: " + response.toString());
					Toast.makeText(NewTopicActivity.this, "发表成功", Toast.LENGTH_SHORT).show();
					
					// The reload broadcast and finish run 500 ms later, after the success toast
					// has been shown.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							NewTopicActivity.this.sendBroadcast(new Intent("ACTION_RELOAD_TOPIC"));
							NewTopicActivity.this.finish();
						}
					}, 500);
					
					MobclickAgent.onEvent(NewTopicActivity.this, "post_topic_success");
				}
			}
			
			@Override
			protected void onMBRequestFailure(JSONObject response) {
				super.onMBRequestFailure(response);
				MB.d("loge", "failure, response: " + response.toString());
				Toast.makeText(NewTopicActivity.this, "发表失败，请重试", Toast.LENGTH_SHORT).show();
				MobclickAgent.onEvent(NewTopicActivity.this, "post_topic_failure", response.toString());
			}
			
			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				onNetworkError();
				MB.d("loge", "error");
				Toast.makeText(NewTopicActivity.this, "发表失败，请重试", Toast.LENGTH_SHORT).show();
				MobclickAgent.onEvent(NewTopicActivity.this, "post_topic_failure", "网络错误");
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
	 * Returns true only when both fields are non-empty; the title is checked first, so at most one
	 * toast is shown.
	 */
	private boolean check() {
		boolean result = false;
		if(TextUtils.isEmpty(mTopicTitle.getText().toString())) {
			Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
		} else if(TextUtils.isEmpty(mTopicContent.getText().toString())) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		} else{
			result = true;
		}
		return result;
	}
	
	/**
	 * Shared by every filled thumbnail: the view's tag holds its picture path, which is passed to
	 * the viewer and comes back in the ORIGINAL_PICTURE result.
	 */
	private final View.OnClickListener mImageViewOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String imagePath = (String)v.getTag();
			Intent intent = new Intent(NewTopicActivity.this, OriginalPictureActivity.class);
			intent.putExtra("imagePath", imagePath);
			startActivityForResult(intent, ORIGINAL_PICTURE);
			ViewUtils.setEnterTransition(NewTopicActivity.this);
		}
	};
	
	private void addPicture(String path) {
		// Empty or null paths are ignored silently, and past five pictures a toast is shown
		// instead. The slot used is the existing child at mLastPosition, so thumbnail views are
		// reused, not created.
		if(!TextUtils.isEmpty(path)) {
			if(mLastPosition < 5) {
				mPicturePaths.add(path);
				ImageView imageView = (ImageView)mPictureRow1.getChildAt(mLastPosition);
				imageView.setImageBitmap(BitmapUtil.getSmallBitmap(path));
				imageView.setTag(path);
				imageView.setOnClickListener(mImageViewOnClickListener);
				mLastPosition++;
			} else{
				Toast.makeText(this, "最多上传5张图片", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void refreshPictureContainer() {
		// Walks every child slot, not just the filled ones, so slots freed by a removal lose both
		// their image and their click handler.
		for(int i = 0; i < mPictureRow1.getChildCount(); i++) {
			ImageView imageView = (ImageView)mPictureRow1.getChildAt(i);
			if(i < mPicturePaths.size()) {
				String imagePath = mPicturePaths.get(i);
				imageView.setImageBitmap(BitmapUtil.getSmallBitmap(imagePath));
				imageView.setTag(imagePath);
				imageView.setOnClickListener(mImageViewOnClickListener);
			} else{
				imageView.setImageBitmap(null);
				imageView.setOnClickListener(null);
			}
		}
	}
}
