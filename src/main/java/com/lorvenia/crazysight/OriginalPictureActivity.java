/*
 * Full-screen preview of a local image whose path arrives in the "imagePath" extra. Back closes it
 * without setting a result. The banner action, shown with the ic_clear icon, returns RESULT_OK
 * carrying that same path to the caller.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorvenia.crazysight.util.BitmapUtil;
import com.lorvenia.crazysight.util.ViewUtils;

public class OriginalPictureActivity extends BaseActivity implements View.OnClickListener{

    private String mImagePath;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.original_picture_activity);

        findViewById(R.id.back).setOnClickListener(this);

        ImageView ok =  (ImageView) findViewById(R.id.banner_action);
        ok.setImageResource(R.drawable.ic_clear);
        ok.setVisibility(View.VISIBLE);
        ok.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        // With no extras, mImagePath stays null and the image view is left empty, so the banner
        // action then returns a null path.
        if(bundle != null) {
            mImagePath = bundle.getString("imagePath");
            ImageView image = (ImageView) findViewById(R.id.original_picture_image);
            // The bitmap comes from BitmapUtil.getSmallBitmap instead of being decoded from the
            // file directly.
            image.setImageBitmap(BitmapUtil.getSmallBitmap(mImagePath));
        }



    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                ViewUtils.setReturnTransition(this);
                break;
            case R.id.banner_action:
                Intent intent = new Intent();
                // The path is sent back unchanged, so the caller receives exactly the image it
                // passed in.
                intent.putExtra("imagePath", mImagePath);
                setResult(RESULT_OK, intent);
                finish();
                ViewUtils.setReturnTransition(this);
                break;
            default:
                break;
        }
    }
}
