package com.lorvenia.crazysight.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scaled-down copies of picked pictures, for previews and uploads, and tiled backgrounds.
 */
public class BitmapUtil {

    private static final int MAX_SIDE = 800;

    /**
     * Decodes the picture at path sampled down so that its longer side is near MAX_SIDE; null if
     * it can't be read.
     */
    public static Bitmap getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the size; no pixels are decoded here.
        BitmapFactory.decodeFile(path, options);
        // An unreadable file gives -1 sizes, so sample stays 1 and the second decode returns null.
        int side = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // Doubles while another halving still leaves MAX_SIDE or more: 4000 px gets sample 4
        // (about 1000 px), 1500 px stays at 1.
        while (side / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes a scaled-down JPEG copy of the picture at path to the cache folder for upload.
     */
    public static File getSmallBitmapFile(Context context, String path) throws FileNotFoundException {
        Bitmap bitmap = getSmallBitmap(path);
        if (bitmap == null) {
            throw new FileNotFoundException(path);
        }
        // Named after the source file, so a source with the same name overwrites the earlier copy.
        File file = new File(context.getCacheDir(), "upload_" + new File(path).getName());
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Always JPEG at quality 80, whatever the source's format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Makes the drawable's bitmap the view's background, repeated across it.
     */
    @SuppressWarnings("deprecation")
    public static void repeater(View view, Drawable drawable) {
        // A new drawable, so the tile mode is not set on the caller's; drawable must be a
        // BitmapDrawable.
        BitmapDrawable tile = new BitmapDrawable(view.getResources(), ((BitmapDrawable) drawable).getBitmap());
        tile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        view.setBackgroundDrawable(tile);
    }
}
