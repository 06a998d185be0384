/*
 * Shows one question thread for a scenery item and lets the user comment on it, attach a picture,
 * or delete the question. The first page comes from a detail request that returns the question and
 * its first comments, and the question becomes adapter row 0. Later pages come from a separate
 * list request that runs when the list scrolls to its end. mPage, mNoMore and isReload are shared
 * between the paging callbacks and reloadData, and mImagePath and mReplyCommentId carry the
 * attachment and reply target into postComment. A successful post reloads from page 1, and a
 * successful delete broadcasts a reload and closes the screen.
 */
package com.lorvenia.crazysight;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.crazysight.api.Params;
import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.enums.ImageSizeRule;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.model.AskList;
import com.lorvenia.crazysight.model.FeedbackComment;
import com.lorvenia.crazysight.model.Status;
import com.lorvenia.crazysight.model.ViewHolder;
import com.lorvenia.crazysight.util.BitmapUtil;
import com.lorvenia.crazysight.util.ImgUrlByRule;
import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.MyTextUtil;
import com.lorvenia.crazysight.util.PojoParser;
import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.util.StorageHelper;
import com.lorvenia.crazysight.util.URIAdapter;
import com.lorvenia.crazysight.util.ViewUtils;
import com.lorvenia.crazysight.widget.ConfirmDialogFragment;
import com.lorvenia.crazysight.widget.ObservableListView;
import com.lorvenia.crazysight.widget.PickPictureDialogFragment;
import com.lorvenia.crazysight.widget.ProgressFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives clicks, scroll-end paging, picture-source choices and delete confirmation through the
 * four listener interfaces, so dialogs and the list call straight back into this activity.
 */
public class FeedbackDetailActivity extends BaseActivity
implements View.OnClickListener,
ObservableListView.ListViewListener,
PickPictureDialogFragment.PickPictureListener,
ConfirmDialogFragment.ConfirmDialogListener {

	/**
	 * Request codes for startActivityForResult, routed in onActivityResult; an OK result for
	 * ORIGINAL_PICTURE means the user dropped the attachment.
	 */
	private static final int PICK_FROM_GALLERY = 0;
	private static final int PICK_FROM_CAMERA = 1;
	private static final int ORIGINAL_PICTURE = 2;

	private View mStatus;
	private ObservableListView mListView;
	private FeedbackDetailAdapter mAdapter;
	private EditText mComment;

	private ImageView mPickPicture;
	private TextView mtitle;
	
	/**
	 * Read from the "faq_id" extra; while it is 0, loadComments sends no first-page request.
	 */
	private long mFaqId;
	private long mSceneryId = 0;
	/**
	 * Target of the next post: 0 replies to the question itself, otherwise the id of the comment
	 * picked with a reply icon; reset to 0 after a successful post.
	 */
	private long mReplyCommentId = 0;
	/**
	 * Output Uri handed to the camera; kept in saved state so onActivityResult can still read the
	 * photo if the activity was recreated meanwhile.
	 */
	private Uri mPictureUri;
	/**
	 * Local path of the attached picture, or null for none; check() accepts an empty comment when
	 * this is set.
	 */
	private String mImagePath = null;
	/**
	 * Set when a response shows the last page was reached; onScrollEnded then stops advancing
	 * mPage.
	 */
	private boolean mNoMore = false;
	private boolean isLoading = false;
	/**
	 * Page 1 uses the detail request and later pages the comment-list request; failed later pages
	 * step it back.
	 */
	private int mPage = 1;
	/**
	 * Once true it stays true, so page-1 responses skip re-adding the question while the adapter
	 * still holds it as row 0.
	 */
	private boolean isReload = false;
	
	/**
	 * Avatar options: rounded corners, cached in memory and on disk; built in onCreate before any
	 * row is drawn.
	 */
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Restored before setContentView so a pending camera result can find its output Uri.
		if (savedInstanceState != null) {
			mPictureUri = savedInstanceState.getParcelable("pictureUri");
		}

		setContentView(R.layout.feedback_detail_activity);

		mStatus = findViewById(R.id.status_feedback_list);
		mStatus.findViewById(R.id.status_network_error).setOnClickListener(this);
		mStatus.findViewById(R.id.status_exception).setOnClickListener(this);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.feedback_detail_delete).setOnClickListener(this);
		mtitle = (TextView) findViewById(R.id.title);
		
		mListView = (ObservableListView) findViewById(R.id.feedback_detail_list);
		// The status view doubles as the empty view, so loading and error states only show while
		// the adapter has no rows.
		mListView.setEmptyView(mStatus);
		mAdapter = new FeedbackDetailAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setListViewListener(this);
		
		mPickPicture = (ImageView) findViewById(R.id.feedback_detail_pick_picture);
		mPickPicture.setOnClickListener(pickPictureListener);
		
		mComment = (EditText) findViewById(R.id.feedback_detail_comment);
		mComment.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Posts only for the Enter key-down; check() runs first and toasts on empty input,
				// and isLogin() runs only if that passed, opening the login screen when needed.
				// Returning false otherwise leaves the key to the EditText.
				boolean handled = false;
				// catch enter key
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN) 
						&& check() && isLogin()) {
					// hide Input and post comment
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
					postComment();
					handled = true;
				}
				return handled;
			}
		});
		
		// Without extras both ids stay 0, and loadComments then sends nothing.
		Bundle getBundle = getIntent().getExtras();
		if (getBundle != null) {
			mSceneryId = getBundle.getLong("scenery_id", 0);
			mFaqId = getBundle.getLong("faq_id", 0);
		}
		
		options = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(50))
		.resetViewBeforeLoading(false)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();

		// mPage is 1 here, so this first load takes the detail branch.
		loadComments();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			ViewUtils.setReturnTransition(this);
			break;
		case R.id.feedback_detail_reply_icon:
			// The tag is the row's comment, set in getView; user_floor 0 targets the question, any
			// other floor targets that comment and puts "@name" in the hint.
			FeedbackComment temp = (FeedbackComment) v.getTag();
			if (temp != null) {
				if (temp.getUser_floor() == 0) {
					mReplyCommentId = 0;
					mComment.setHint("");
					mComment.requestFocus();
					showInput(mComment);
				} else {
					mReplyCommentId = temp.getComment_id();
					FeedbackComment.UserInfo userInfo = temp.getUser_info();
					// With no user info the reply id is still set, but no hint, focus or keyboard
					// follows.
					if (userInfo != null) {
						mComment.setHint("@" + userInfo.getUser_name());
						mComment.requestFocus();
						showInput(mComment);
					}
				}
			}
			break;
		case R.id.feedback_detail_delete:
			// A positive answer comes back through confirm().
			new ConfirmDialogFragment().show(getSupportFragmentManager(), "confirm");
			break;
		case R.id.feedback_detail_clear:
			mComment.getText().clear();
			break;

		// Both error states retry the same way, by a full reload from page 1.
		case R.id.status_network_error:
			reloadData();
			break;
		case R.id.status_exception:
			reloadData();
			break;
		default:
			break;
		}
	}

	@Override
	public void onScrollEnded() {
		// Advances the page before loading so loadComments takes the list branch; completeLoad in
		// the request's finish callback closes the startLoad opened here.
		if (!mNoMore) {
			mPage++;
			mListView.startLoad();
			loadComments();
		}
	}

	@Override
	public void confirm() {
		postDeleteTopic();
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		isReload = true;
		mPage = 1;
		mListView.enable();
		mAdapter.clearComments();
		mPickPicture.setImageResource(R.drawable.ic_camera);
		mPickPicture.setOnClickListener(pickPictureListener);
		mImagePath = null;
		mComment.getText().clear();
		loadComments();
	}

	@Override
	public void pickFromGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoPickerIntent, PICK_FROM_GALLERY);
	}

	@Override
	public void pickFromCamera() {
		Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A null Uri means no output file could be made; the toast asks the user to check the SD
		// card and the camera is not started.
		mPictureUri = StorageHelper.getOutputMediaFileUri(this);
		if (mPictureUri == null) {
			Toast.makeText(this, "请检查SD卡", Toast.LENGTH_SHORT).show();
		} else {
			pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
			startActivityForResult(pictureIntent, PICK_FROM_CAMERA);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("pictureUri", mPictureUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			if (requestCode == PICK_FROM_GALLERY && intent != null) {
				Uri mPickUri = intent.getData();
				if (ContentResolver.SCHEME_FILE.equals(mPickUri.getScheme())) {
					mImagePath = mPickUri.getPath();
					// Shows a downscaled preview and switches the button so the next tap opens the
					// full picture instead of the picker.
					mPickPicture.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
					mPickPicture.setOnClickListener(showOriginalPictureListener);
				} else {
					String[] projection = {MediaStore.Images.Media.DATA};
					Cursor cursor = getContentResolver().query(mPickUri, projection, null, null, null);
					if (cursor != null) {
						try {
							int columnIndex = cursor.getColumnIndex(projection[0]);
							if (cursor.moveToFirst() && columnIndex >= 0) {
								mImagePath = cursor.getString(columnIndex);
								mPickPicture.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
								mPickPicture.setOnClickListener(showOriginalPictureListener);
							}
						} finally {
							// Closed in finally so the cursor is released even if decoding the
							// preview throws.
							cursor.close();
						}
					}
				}
			} else if (requestCode == PICK_FROM_CAMERA && mPictureUri != null) {
				// The camera wrote to mPictureUri, so the attachment path is taken from that Uri.
				mImagePath = mPictureUri.getPath();
				mPickPicture.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
				mPickPicture.setOnClickListener(showOriginalPictureListener);
			} else if (requestCode == ORIGINAL_PICTURE) {
				// Removes the attachment and restores the camera icon and picker listener.
				mImagePath = null;
				mPickPicture.setImageResource(R.drawable.ic_camera);
				mPickPicture.setOnClickListener(pickPictureListener);
			}
		}
	}
	

	private void loadComments() {
		// Shown on every call, but it is only visible while the list has no rows.
		ViewUtils.statusLoading(mStatus);
		if (mPage == 1) {
			// The detail request returns the question plus the first comments; when mFaqId is 0
			// nothing is sent and the status stays in its loading state.
			if (mFaqId != 0) {
				Params params = new Params(this);
				params.put("scenery_id", mSceneryId);
				params.put("faq_id", mFaqId);
				
				HTTPREQ.FEEDBACK_DETAIL.execute("", params,new MBJsonHttpResponseHandler(this){
					@Override
					protected void onMBRequestSuccess(JSONObject response) {
						super.onMBRequestSuccess(response);
						
						// isDestroy guards against touching views after the activity is gone.
						if (!isDestroy) {
							
							ViewUtils.statusEmpty(mStatus);
							
							List<FeedbackComment> tmpComments = new ArrayList<FeedbackComment>();
							
							// The detail payload nests the question under "detail" and the first
							// comments under "comment_list".
							JSONObject object = (JSONObject) response.opt("result");
							
							// parse topic comment
							if (!isReload || mAdapter.getCount() == 0) {
								// The question is turned into a FeedbackComment so it can sit in
								// the adapter as row 0 and use the detail layout; the delete
								// button appears only when its user id matches the logged-in user.
								AskList temp = PojoParser.parseAskListsDirect(object.optString("detail").toString());
								mtitle.setText(temp.getScenery_name());
								// Only the question's author may delete it.
								if (temp.getUser_id() == ProfileConstant.getInstance(FeedbackDetailActivity.this).getUserid()) {
									findViewById(R.id.feedback_detail_delete).setVisibility(View.VISIBLE);
								}
								tmpComments.add(temp.convertToComment());
							}
							List<FeedbackComment> comments = PojoParser.parseFeedbackCommentsDirect(object.optString("comment_list").toString());
							
							// First-page paging rule: no comments or fewer than 10 marks the last
							// page; 10 or more allows a page 2. Example: 7 comments yields 8 rows
							// with paging switched off.
							if (comments.size() == 0) {
								mNoMore = true;
							} else if (comments.size() < 10 && mPage == 1) {
								mNoMore = true;
								tmpComments.addAll(comments);
							} else {
								mNoMore = false;
								tmpComments.addAll(comments);
							}
							
							
							// Switches off further paging on the list once the last page is known.
							if (mNoMore) {
								mListView.disable();
							}
							mAdapter.addComments(tmpComments);
						}
					}
					
					@Override
					protected void onMBRequestFailure(JSONObject errorResponse) {
						super.onMBRequestFailure(errorResponse);
						ViewUtils.statusException(mStatus);
						Toast.makeText(FeedbackDetailActivity.this, "加载失败，请稍后再来看看", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					protected void onMBRequestError() {
						super.onMBRequestError();
						onNetworkError();
						ViewUtils.statusNetworkError(mStatus);
						Toast.makeText(FeedbackDetailActivity.this, "网络链接出错", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					protected void onMBRequestException() {
						super.onMBRequestException();
						ViewUtils.statusException(mStatus);
						Toast.makeText(FeedbackDetailActivity.this, "服务器出错，请稍后再来看看吧", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					protected void onMBRequestFinish() {
						super.onMBRequestFinish();
						// Ends the list's loading state whatever the outcome.
						mListView.completeLoad();
					}
				});
				
			}
		} else {
			Params params = new Params(this);
			params.put("scenery_id", mSceneryId);
			params.put("faq_id", mFaqId);
			// Later pages use the list request, which takes the extra "page" parameter.
			params.put("page", mPage);
			HTTPREQ.FEEDBACK_COMMENT_LIST.execute("", params, new MBJsonHttpResponseHandler(this) {

				@Override
				protected void onMBRequestSuccess(JSONObject response) {
					super.onMBRequestSuccess(response);
					if (!isDestroy) {
						MB.print("MBResponse", response.toString());
						// This response is parsed whole, unlike the nested fields of the detail
						// response.
						List<FeedbackComment> comments = PojoParser.parseFeedbackComments(response.toString());
						Status status = PojoParser.parseStatus(response.toString());
						// A nonzero page_total below mPage means the request went past the end,
						// e.g. total 3 with mPage 4 switches paging off; a total of 0 falls
						// through to the size check, where an empty page sets mNoMore but leaves
						// paging switched on.
						if (status.getPage_total() < mPage && status.getPage_total() != 0) {
							mNoMore = true;
							mListView.disable();
						} else if (comments.size() == 0) {
							mNoMore = true;
						} else {
							mNoMore = false;
						}
						mAdapter.addComments(comments);
					}
				}

				@Override
				protected void onMBRequestFailure(JSONObject errorResponse) {
					super.onMBRequestFailure(errorResponse);
					// Steps the page back so the next scroll end asks for the same page again,
					// e.g. a failed page 3 leaves mPage at 2.
					if (mPage > 1) mPage--;
					Toast.makeText(FeedbackDetailActivity.this, "加载失败，请稍后再来看看", Toast.LENGTH_SHORT).show();
				}

				@Override
				protected void onMBRequestError() {
					super.onMBRequestError();
					if (mPage > 1) mPage--;
					onNetworkError();
					Toast.makeText(FeedbackDetailActivity.this, "网络链接出错", Toast.LENGTH_SHORT).show();
				}

				@Override
				protected void onMBRequestException() {
					super.onMBRequestException();
					if (mPage > 1) mPage--;
				}

				@Override
				protected void onMBRequestFinish() {
					super.onMBRequestFinish();
					mListView.completeLoad();
				}
			});
		}
	}

	/**
	 * The progress dialog shown here is dismissed in onMBRequestFinish on every outcome.
	 */
	private void postComment() {
		final ProgressFragment fragment = ProgressFragment.newInstance();
		fragment.show(getSupportFragmentManager(), "feedbackDetail");
		Params params = new Params(this);
		params.put("scenery_id", mSceneryId);
		// The text is sent without its "@name " prefix; the reply target goes separately as
		// reply_comment_id.
		params.put("content", getRealComment(mComment.getText().toString()));
		params.put("faq_id", mFaqId);
		params.put("reply_comment_id", mReplyCommentId);
		if (!TextUtils.isEmpty(mImagePath)) {
			try {
				// The picture is sent through BitmapUtil.getSmallBitmapFile; if the file is
				// missing, only the error is logged and the comment is posted without it.
				params.put("image", BitmapUtil.getSmallBitmapFile(this, mImagePath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				MB.d("loge", "image file not found");
			}
		}
		HTTPREQ.ADD_FEEDBACK_COMMENT.execute("", params, new MBJsonHttpResponseHandler(this) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				if (!isDestroy) {
					MB.d("loge", "success, response: " + response.toString());
					Status status = PojoParser.parseStatus(response.toString());
					// Only status 200 counts as success; other statuses show no message.
					if (status.getStatus() == 200) {
						Toast.makeText(FeedbackDetailActivity.this, "回复成功", Toast.LENGTH_SHORT).show();
						// Clears the reply target before the reload, which also empties the text
						// and attachment.
						mReplyCommentId = 0;
						mComment.setHint("我想说");
						// Runs reloadData on the UI thread 500 ms later, refetching from page 1.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								reloadData();
							}
						}, 500);
					}
				}
			}

			@Override
			protected void onMBRequestFailure(JSONObject errorResponse) {
				super.onMBRequestFailure(errorResponse);
				MB.d("loge", "failure, response: " + errorResponse.toString());
				Toast.makeText(FeedbackDetailActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
				// Records the failure with the server's error body as an analytics event.
				MobclickAgent.onEvent(FeedbackDetailActivity.this, "reply_failure", errorResponse.toString());
			}

			@Override
			protected void onMBRequestError() {
				super.onMBRequestError();
				MB.d("loge", "error");
				Toast.makeText(FeedbackDetailActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
				onNetworkError();
				MobclickAgent.onEvent(FeedbackDetailActivity.this, "reply_failure", "网络错误");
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
	 * Shows a progress dialog and asks the server to delete the question; the dialog is dismissed
	 * when the request finishes.
	 */
	private void postDeleteTopic() {
		final ProgressFragment fragment = ProgressFragment.newInstance();
		fragment.show(getSupportFragmentManager(), "feedbackDetail");
		Params params = new Params(this);
		params.put("scenery_id", mSceneryId);
		params.put("faq_id", mFaqId);
		HTTPREQ.DELETE_TOPIC.execute("", params, new MBJsonHttpResponseHandler(this) {

			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				super.onMBRequestSuccess(response);
				if (!isDestroy) {
					MB.d("loge", "success response: " + response.toString());
					Toast.makeText(FeedbackDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
					// Lets receivers of "ACTION_RELOAD_TOPIC" refresh their lists before this
					// screen closes.
					sendBroadcast(new Intent("ACTION_RELOAD_TOPIC"));
					finish();
					ViewUtils.setReturnTransition(FeedbackDetailActivity.this);
				}
			}

			@Override
			protected void onMBRequestFailure(JSONObject errorResponse) {
				super.onMBRequestFailure(errorResponse);
				// Failures are only logged; the dialog still closes in onMBRequestFinish.
				MB.d("loge", "failure response: " + errorResponse.toString());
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

	private boolean check() {
		boolean result = false;
		String comment = getRealComment(mComment.getText().toString());
		if (TextUtils.isEmpty(comment) && TextUtils.isEmpty(mImagePath)) {
			Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Has a side effect: when not logged in it opens LoginActivity and returns false, so the
	 * caller does not post.
	 */
	private boolean isLogin() {
		boolean isLogin = false;
		if (ProfileConstant.getInstance(this).getIsLogin()) {
			isLogin = true;
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		return isLogin;
	}

	/**
	 * Row 0 uses the question layout and every later row the comment layout; two view types keep
	 * recycled views matched to their layout.
	 */
	private class FeedbackDetailAdapter extends BaseAdapter {

		private static final int TYPE_DETAIL = 0;
		private static final int TYPE_COMMENT = 1;
		private static final int TYPE_COUNT = 2;
		
		/**
		 * Row 0 is the question, added first by the page-1 response; comments follow in server
		 * order across pages.
		 */
		private List<FeedbackComment> comments = new ArrayList<FeedbackComment>();
		
		private List<String> addedPictures = new ArrayList<String>();

		@Override
		public int getItemViewType(int position) {
			// Assumes the question is always at position 0.
			return (position == 0) ? TYPE_DETAIL : TYPE_COMMENT;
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
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			int type = getItemViewType(position);
			
			if (view == null) {
				// Inflates only when nothing is recycled; getViewTypeCount ensures a recycled view
				// already has this row's layout.
				LayoutInflater inflater = LayoutInflater.from(FeedbackDetailActivity.this);
				if (type == TYPE_DETAIL) {
					view = inflater.inflate(R.layout.list_item_feedback_topic_detail, parent, false);
				} else {
					view = inflater.inflate(R.layout.list_item_feedback_comment, parent, false);
				}
			}
			
			FeedbackComment comment = comments.get(position);

			// get user info
			FeedbackComment.UserInfo userInfo = comment.getUser_info();
			
			// set user icon
			ImageView userIcon = ViewHolder.get(view, R.id.feedback_detail_user_icon);
			// Resets to the default avatar before the async load so a recycled row never shows the
			// previous user's picture.
			userIcon.setImageResource(R.drawable.ic_default_avatar);
			String avatarUrl = userInfo != null ? userInfo.getAvatar_url() : null;
			if (!TextUtils.isEmpty(avatarUrl)) {
				getApp().imageLoader.displayImage(avatarUrl + "!70x70.jpg", userIcon, options);
			}
			
			// set user name
			TextView userName = ViewHolder.get(view, R.id.feedback_detail_user_name);
			// Shows an empty name when the comment has no user info.
			userName.setText(userInfo != null ? MyTextUtil.ignoreLineFeed(userInfo.getUser_name()) : "");

			TextView createTime = ViewHolder.get(view, R.id.feedback_detail_create_time);
			createTime.setText(comment.getComment_time());

			// 0: topic detail, 1: comment
			if (type ==  TYPE_DETAIL) {

				// content of topic
				TextView content = ViewHolder.get(view, R.id.feedback_detail_content);
				content.setText(comment.getComment_content());

			} else {

				// floor of comment
				TextView floor = ViewHolder.get(view, R.id.feedback_detail_floor);
				floor.setText(generateFloor(comment.getUser_floor()));
				
				// reply
				ImageView replyIcon = ViewHolder.get(view, R.id.feedback_detail_reply_icon);
				// Read back by onClick to decide which comment the reply targets.
				replyIcon.setTag(comment); // reply icon get the current comment
				replyIcon.setOnClickListener(FeedbackDetailActivity.this);

				// get reply content
				LinearLayout replyTo = ViewHolder.get(view, R.id.feedback_detail_reply_to);
				// A nonzero reply_comment_id shows the quoted block with the target's name, floor
				// label and content, and hides the content line when it is empty.
				if (comment.getReply_comment_id() != 0) { // if reply
					replyTo.setVisibility(View.VISIBLE);
					
					FeedbackComment.UserInfo replyUserInfo = comment.getReply_user_info();
					TextView replyToUserName = ViewHolder.get(view, R.id.feedback_detail_reply_to_user_name);
					replyToUserName.setText("@" + replyUserInfo.getUser_name());
					
					final TextView replyToFloor = ViewHolder.get(view, R.id.feedback_detail_reply_to_floor);
					replyToFloor.setText(generateFloor(comment.getReply_floor()));

					TextView replyToContent = ViewHolder.get(view, R.id.feedback_detail_reply_to_content);
					if (TextUtils.isEmpty(comment.getReply_content()))	{
						replyToContent.setVisibility(View.GONE);
					} else {
						replyToContent.setVisibility(View.VISIBLE);
						replyToContent.setText(comment.getReply_content());
					}
				} else {
					replyTo.setVisibility(View.GONE);
				}

				// comment content
				TextView content = ViewHolder.get(view, R.id.feedback_detail_comment_content);
				// Text and image are shown or hidden separately because a comment may carry either
				// one alone.
				if (TextUtils.isEmpty(comment.getComment_content())) {
					content.setVisibility(View.GONE);
				} else {
					content.setVisibility(View.VISIBLE);
					content.setText(comment.getComment_content());
				}
				
				// comment image
				ImageView image = ViewHolder.get(view, R.id.feedback_detail_comment_image);
				final String imageUrl = comment.getImage_url();
				if (TextUtils.isEmpty(imageUrl)) {
					image.setVisibility(View.GONE);
				} else {
					image.setVisibility(View.VISIBLE);
					// The image URL is passed through ImgUrlByRule with IMAGE_640_4000 before
					// loading.
					loadPhoto(image, ImgUrlByRule.getImgUrl(FeedbackDetailActivity.this, imageUrl, ImageSizeRule.IMAGE_640_4000));
				}
				
				TextView url = ViewHolder.get(view, R.id.feedback_detail_comment_site_url);
				final String  siteUrl = comment.getSite_url();
				String title = comment.getSite_title();
				
				if (TextUtils.isEmpty(siteUrl)) {
					// INVISIBLE rather than GONE keeps the link line's space in the row.
					url.setVisibility(View.INVISIBLE);
				} else {
					url.setVisibility(View.VISIBLE);
					url.setText("查看链接：" + title);
					url.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// A link starting with "http" and longer than 4 characters opens
							// WebViewActivity, and "/event/sight/list" links also get a title and
							// banner. Other links are resolved by URIAdapter, whose first element
							// picks the sight, group or topic screen; any other value opens
							// nothing.
							Map<String, String> urlParams = URIAdapter.getPramasFromUrl(siteUrl);
							if (siteUrl.length() > 4&&siteUrl.substring(0, 4).equals("http")){
								Intent intent = new Intent(FeedbackDetailActivity.this, WebViewActivity.class);
								intent.putExtra("url", siteUrl);
								if (siteUrl.contains("/event/sight/list")) {
									if (urlParams.get("title") != null) {
										intent.putExtra("title", urlParams.get("title").toString());
									} else {
										intent.putExtra("title", "活动");
									}
									intent.putExtra("showBanner", true);
								} else {
									intent.putExtra("showBanner", false);
								}
								startActivity(intent);
							}else{
								String[] url =  URIAdapter.resolveFromUrl(siteUrl);
								if (url[0].equals("ticketdetail")){
									Intent intent = new Intent(FeedbackDetailActivity.this, SightDetailActivity.class);
									try {
										intent.putExtra("sight_id", Long.valueOf(urlParams.get("sight_id")).longValue());
									} catch (NumberFormatException e) {
										// A missing or non-numeric sight_id makes Long.valueOf
										// throw, and the click then opens nothing.
										return;
									}
									intent.putExtra("sight_name",urlParams.get("sight_name"));
									if (urlParams.get("sight_summary") != null) {
										intent.putExtra("sight_summary", urlParams.get("sight_summary").toString());
									}
									startActivity(intent);
								}
								if (url[0].equals("group")) {
									Intent intent = new Intent(FeedbackDetailActivity.this, GroupActivity.class);
									intent.putExtra("groupId", Long.parseLong(urlParams.get("group_id")));
									if (urlParams.get("group_name") != null) {
										intent.putExtra("groupName", urlParams.get("group_name").toString());
									}
									startActivity(intent);
								}
								if (url[0].equals("topic")) {
									Intent intent = new Intent(FeedbackDetailActivity.this, TopicDetailActivity.class);
									intent.putExtra("topic_id", Long.valueOf(urlParams.get("topic_id")).longValue());
									intent.putExtra("group_id", Long.parseLong(urlParams.get("group_id")));
									startActivity(intent);
								}
							}
						}
					});
				}
				
			}

			return view;
		}
		
		
		/**
		 * Null or empty lists are ignored without notifying the list.
		 */
		public void addComments(List<FeedbackComment> comments) {
			if (comments != null && comments.size() != 0) {
				this.comments.addAll(comments);
				notifyDataSetChanged();
			}
		}

		public void clearComments() {
			// Keeps only the question row and drops every comment; with 0 or 1 rows the list is
			// left as it is.
			if (comments.size() > 1) {
				comments = comments.subList(0, 1);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Floors 0 to 3 get fixed labels; any other floor is its number plus a suffix, e.g. 12
		 * becomes "12楼".
		 */
		private String generateFloor(int floor) {
			String f;
			if (floor == 0) {
				f = "楼主";
			} else if (floor == 1) {
				f = "沙发";
			} else if (floor == 2) {
				f = "板凳";
			} else if (floor == 3) {
				f = "地板";
			} else {
				f = String.valueOf(floor) + "楼";
			}
			return f;
		}
		
	}
	
	private String getRealComment(String comment) {
		// strip a leading "@user " reply prefix
		if (comment.startsWith("@")) {
			return comment.substring(comment.indexOf(" ") + 1);
		}
		return comment;
	}
	
	/**
	 * Called right after requestFocus so the keyboard opens on the comment field.
	 */
	private void showInput(View v) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
				v, 0);
	}

	/**
	 * Active while nothing is attached; the dialog it opens calls back pickFromGallery or
	 * pickFromCamera.
	 */
	private final View.OnClickListener pickPictureListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PickPictureDialogFragment dialog = new PickPictureDialogFragment();
			dialog.show(getSupportFragmentManager(), "feedbackDetail");
		}
	};
	
	/**
	 * Active while a picture is attached; an OK result from the viewer clears the attachment in
	 * onActivityResult.
	 */
	private final View.OnClickListener showOriginalPictureListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FeedbackDetailActivity.this, OriginalPictureActivity.class);
			intent.putExtra("imagePath", mImagePath);
			startActivityForResult(intent, ORIGINAL_PICTURE);
			ViewUtils.setEnterTransition(FeedbackDetailActivity.this);
		}
	};
	
}
