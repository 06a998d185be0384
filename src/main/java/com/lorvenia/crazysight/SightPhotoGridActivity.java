/*
 * Shows a sight's photos in a grid, taking the URL list from the launching intent's "imgUrls"
 * extra. Each cell loads a medium-size image URI through the shared ImageLoader, which caches it
 * in memory and decodes it as RGB_565. Tapping a cell's front overlay opens SightPhotoPageActivity
 * with the full URL list and that cell's position. The back button closes the screen and applies
 * the return transition.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorvenia.crazysight.enums.ImageSize;
import com.lorvenia.crazysight.util.TCImageUtil;
import com.lorvenia.crazysight.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SightPhotoGridActivity extends BaseActivity implements View.OnClickListener {

	private GridView listView;
	ArrayList<String> imageUrls;
	DisplayImageOptions options;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sight_pic_grid);
		findViewById(R.id.back).setOnClickListener(this);
		// The extra must be present, since getCount reads this list's size.
		imageUrls = (ArrayList<String>) getIntent().getSerializableExtra("imgUrls");
		findViewById(R.id.back).setOnClickListener(this);
		
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		listView = (GridView) findViewById(R.id.photo_gridview);
		listView.setAdapter(new ImageAdapter());

	}

	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageUrls.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			ImageView imageView;
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.list_item_sight_photo, parent, false);
				imageView = (ImageView) view.findViewById(R.id.image);
			} else {
				view = convertView;
				imageView = (ImageView) view.findViewById(R.id.image);
			}

			ImageLoader.getInstance().displayImage(TCImageUtil.getSightURIBySize(SightPhotoGridActivity.this, ImageSize.ImageSizeM.getSize(), imageUrls.get(position)), imageView, options);
			final int pos = position;
			// A new listener is set on each bind, so a recycled cell opens its current position
			// and not the one it showed before.
			view.findViewById(R.id.front_background).setOnClickListener(new View.OnClickListener() {
			    @Override
				public void onClick(View arg0) {
			    	startImagePagerActivity(pos);
				}
			});
			return view;
		}
	}

	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(this, SightPhotoPageActivity.class);
		intent.putExtra("imageUrls", imageUrls);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back){
			finish();
			// The return transition is applied right after finish so that it animates this screen
			// closing.
			ViewUtils.setReturnTransition(this);
		}
	}
	
}
