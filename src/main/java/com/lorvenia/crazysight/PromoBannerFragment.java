/*
 * Shows one promotional banner image inside a pager page and turns a tap on it into navigation.
 * newInstance sets the image URL, link, group name and corner flag, onSaveInstanceState writes
 * them to the bundle, and onCreate reads them back, so onCreateView works only from the fields.
 * The corner flag picks both the layout and whether the image is drawn rounded, and a progress bar
 * tracks the download until the image arrives. A tap opens a web page for http links; any other
 * link is parsed as an in-app route and starts the matching activity.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvenia.crazysight.util.MB;
import com.lorvenia.crazysight.util.URIAdapter;
import com.lorvenia.crazysight.util.URLEncodeUtils;
import com.lorvenia.crazysight.widget.NumberProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.Map;

public class PromoBannerFragment extends BaseFragment {

	/**
	 * Bundle keys under which the image URL, link, group name and corner flag survive recreation.
	 */
	private static final String KEY_CONTENT = "PromoBannerFragment:Content";
	private static final String KEY_LINK = "PromoBannerFragment:Link";
	private static final String KEY_GROUP_NAME = "PromoBannerFragment:GroupName";
	private static final String KEY_CORNER_RADIUS = "PromoBannerFragment:CornerRadius";

	DisplayImageOptions options;
	private String mContent = "";
	private String mLink = "";
	private String mGroupName = "";
	/**
	 * Unboxed in onCreateView, so a null cornerRadius passed to newInstance throws
	 * NullPointerException there.
	 */
	private Boolean mCornerRadius = true;

	/**
	 * Values are set on fields rather than passed as arguments; onSaveInstanceState carries them
	 * across recreation.
	 */
	public static PromoBannerFragment newInstance(String url, String link, String groupName, Boolean cornerRadius) {
		PromoBannerFragment fragment = new PromoBannerFragment();
		fragment.mContent = url;
		fragment.mLink = link;
		fragment.mGroupName = groupName;
		fragment.mCornerRadius = cornerRadius;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overrides the values set by newInstance only when a saved state holds them.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
			mLink = savedInstanceState.getString(KEY_LINK);
			mGroupName = savedInstanceState.getString(KEY_GROUP_NAME);
			mCornerRadius = (Boolean) savedInstanceState.getSerializable(KEY_CORNER_RADIUS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// True picks the rounded banner layout and false the plain one.
		View view = inflater.inflate(mCornerRadius ? R.layout.promo_banner_fragment : R.layout.banner_fragment, container, false);

		// Stays null when corners are off, and null is what displayImage then receives.
		options = null;
		if (mCornerRadius) {
			// Corners of radius 20, the view cleared before each load, and caching in memory and
			// on disk.
			options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(20)).resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).build();
		}
		final ImageView mClickView = (ImageView) view.findViewById(R.id.click_bg);
		final ImageView mImageView = (ImageView) view.findViewById(R.id.banner_pic);
		final NumberProgressBar mProgress = (NumberProgressBar) view.findViewById(R.id.banner_progress);
		// Light grey placeholder that stays behind the image until loading completes.
		mImageView.setBackgroundColor(Color.rgb(248, 248, 248));

		ImageLoader.getInstance().displayImage(mContent, mImageView, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
				// Only a completed load hides the progress bar and clears the grey; a failed or
				// cancelled load leaves both in place.
				mProgress.setVisibility(View.GONE);
				mImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}

		}, new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				// Scales the byte counts to a percentage, e.g. 512 of 2048 gives 512*100/2048 =
				// 25; a total of zero or less shows 100.
				if (total > 0) {
					mProgress.setProgress(current * 100 / total);
				} else {
					mProgress.setProgress(100);
				}
			}
		});

		mClickView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty link makes the tap do nothing.
				if (mLink.length() > 0) {
					// Query parameters of the link; the web branch reads only the title from this
					// map.
					Map<String, String> pramaMap = URIAdapter.getPramasFromUrl(mLink);
					// Any link longer than four characters that starts with http, https included,
					// goes to the web view. Everything else, including the bare string http, is
					// treated as an in-app route.
					if (mLink.length() > 4 && mLink.substring(0, 4).equals("http")) {
						MB.print("MBDebug", "open http url");
						Intent intent = new Intent(getActivity(), WebViewActivity.class);
						intent.putExtra("url", URLEncodeUtils.encodeURL(mLink));
						// The title query parameter is used when present; otherwise a fixed
						// default title is used.
						if (pramaMap.get("title") != null) {
							intent.putExtra("title", pramaMap.get("title").toString());
						} else {
							intent.putExtra("title", "活动");
						}
						intent.putExtra("showBanner", true);
						startActivity(intent);
					} else {
						MB.print("MBDebug", "open crazysight url " + mLink);
						// The first element is the route name compared below.
						String[] url = URIAdapter.resolveFromUrl(mLink);
						Map<String, String> hashMap = URIAdapter.getPramasFromUrl(mLink);
						MB.print("MBDebug", "open crazysight hashMap " + hashMap);
						// The routes are checked independently, so an unknown route does nothing.
						// A missing or non-numeric group or topic id throws NumberFormatException;
						// a sight link without a numeric id does nothing.
						if (url[0].equals("group")) {
							Intent intent = new Intent(getActivity(), GroupActivity.class);
							intent.putExtra("groupId", Long.parseLong(hashMap.get("group_id")));
							intent.putExtra("groupName", mGroupName);
							startActivity(intent);
						}
						if (url[0].equals("topic")) {
							Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
							intent.putExtra("topic_id", Long.valueOf(hashMap.get("topic_id")).longValue());
							intent.putExtra("group_id", Long.parseLong(hashMap.get("group_id")));
							startActivity(intent);
						}
						if (url[0].equals("ticketdetail")) {
							Intent intent = new Intent(getActivity(), SightDetailActivity.class);
							try {
								intent.putExtra("sight_id", Long.valueOf(hashMap.get("sight_id")).longValue());
							} catch (NumberFormatException e) {
								return;
							}
							intent.putExtra("sight_name", hashMap.get("sight_name"));
							if (hashMap.get("sight_summary") != null) {
								intent.putExtra("sight_summary", hashMap.get("sight_summary").toString());
							}
							// Parses sight_id again only for the log line; the parse has already
							// succeeded above.
							MB.print("MBDebug", "sight id is" + Long.valueOf(hashMap.get("sight_id")).longValue());
							startActivity(intent);
						}
					}
				}
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same keys that onCreate looks for; the presence of KEY_CONTENT decides whether the other
		// three are read back.
		outState.putString(KEY_CONTENT, mContent);
		outState.putString(KEY_LINK, mLink);
		outState.putString(KEY_GROUP_NAME, mGroupName);
		outState.putSerializable(KEY_CORNER_RADIUS, mCornerRadius);
	}
}
