/*
 * Caches bitmaps as files named from their URL and reads them back, scaling down when decoding
 * runs out of memory. Files go to an "imageCache" folder under the app-named directory on mounted
 * external storage, or to the app's cache directory otherwise. saveToFile skips URLs already on
 * disk or listed in the in-progress set, picks a JPEG quality from the bitmap's estimated size,
 * and lowers it further until the file fits the requested size in KB. Reads are synchronized on
 * the instance.
 */
package com.lorvenia.crazysight.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.lorvenia.crazysight.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片缓存本地文件
 *
 */
public class FileCache {
    /**
     * Set once in the constructor. Every file name is resolved against it.
     */
    private File cacheDir = null;
    // 线程池
    private ExecutorService executorService = Executors.newFixedThreadPool(9);
    // 保存正在缓存的url
    private Set<String> urlSet = Collections
            .synchronizedSet(new HashSet<String>());

    public FileCache(Context context) {
        // 如果有SD卡则在SD卡中建一个图片缓存目录
        // 没有SD卡就放在系统的缓存目录中
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(),
                    context.getResources().getString(R.string.app_name)
                            + "/imageCache");
        } else {
            cacheDir = context.getCacheDir();
        }
        // mkdirs also creates the missing parents. Its result is not checked.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * 是否已存在缓存文件
     */
    public boolean existInFile(String url) {
        String fileName;
        fileName = decodeURL(url);
        File file = new File(cacheDir, fileName);
        return file.exists();
    }

    /**
     * 根据url从文件中获取缩略图Bitmap
     */
    public synchronized Bitmap getSmallBitmap(String url) {
        String fileName = decodeURL(url);
        File file = new File(cacheDir, fileName);
        Bitmap bitmap = null;
        try {
            if (file.exists()) {
                // decodeFile returns null for a file it cannot decode, and bitmap stays null when
                // no file exists.
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            // Retries as a downsampled decode aimed at a height of about 400 px.
            bitmap = getBigBitmap(url, 400);// 内存不足则按比例缩小加载
        }
        return bitmap;
    }

    /**
     * 根据url从文件中获取一定比例的Bitmap
     */
    public synchronized Bitmap getBigBitmap(String url, int outHeight) {
        String fileName = decodeURL(url);
        File file = new File(cacheDir, fileName);
        Bitmap bitmap = null;
        try {
            if (file.exists()) {
                // 读取文件的全部字节
                BufferedInputStream bis = new BufferedInputStream(
                        new FileInputStream(file));
                // The whole file is held in memory so it can be decoded twice: once for bounds
                // only, once with the sample size.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] isBuffer = new byte[1024];
                int len = 0;
                while ((len = bis.read(isBuffer)) != -1) {
                    out.write(isBuffer, 0, len);
                }
                out.close();
                bis.close();
                byte[] data = out.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inJustDecodeBounds = false;
                // The sample size is the ratio of the stored height to the target, truncated and
                // at least 1. A 1600-px image with a target of 400 gives 4, which decodes about
                // 400 px high.
                int be = (int) (options.outHeight / (float) outHeight);
                if (be < 1) {
                    be = 1;
                }
                options.inSampleSize = be;
                try {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                            options);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    // Halving the target height doubles the ratio on each retry, so every repeated
                    // out-of-memory failure decodes a smaller bitmap.
                    bitmap = getBigBitmap(url, outHeight / 2);// 内存不足则降低高度重试
                }
            }
        } catch (Exception e) {
            // A read failure returns a null bitmap.
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 是否正在缓存中
     */
    public boolean existInCache(String url) {
        return urlSet.contains(url);
    }

    public int saveToFile(String url, Bitmap bitmap) {
        // A maximum size of 0 makes zoomBitmap return 100, so the bitmap is written once at full
        // quality.
        return saveToFile(url, bitmap, 0);
    }

    /**
     * 保存URL对应的图片文件并压缩
     */
    public int saveToFile(String url, Bitmap bitmap, int imageMaxSize) {
        // Result codes: 0 means already on disk or being written, 1 means written, 2 means the
        // write threw.
        int code = 1;
        if (!existInCache(url) && !existInFile(url)) {
            String fileName = decodeURL(url);
            File file = new File(cacheDir, fileName);
            try {
                urlSet.add(url);
                // The limit is given in KB and converted to bytes here.
                int quality = zoomBitmap(bitmap, imageMaxSize * 1024);
                if (quality == 100) {
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(file));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                } else {
                    compressBitmapToFile(bitmap, file, imageMaxSize, quality);
                }
                urlSet.remove(url);
            } catch (Exception e) {
                code = 2;// 写入失败
                e.printStackTrace();
            }
        } else {
            code = 0;// 已经存在
        }
        return code;
    }

    private String decodeURL(String url) {
        StringBuffer sb = new StringBuffer();
        String[] surl = url.split("/");
        for (int i = 2; i < surl.length; i++) {
            sb.append(surl[i]);
        }
        return sb.toString();
    }

    /**
     * 根据图片大小和maxSize得出压缩质量
     */
    private int zoomBitmap(Bitmap bitmap, int maxSize) {
        int quality = 100;
        if (maxSize >= 1) {
            // Compression starts only when the estimate exceeds 6/5 of the limit. With a limit of
            // 100 KB (102400), an estimate of 200000 gives 100*102400/200000 = 51, which is over
            // 30, so quality 90. An estimate of 400000 gives 25, so quality 50.
            int currSize = bitmap.getRowBytes() * bitmap.getHeight() / 4;
            Log.i("LOG_CAT", "size: " + 1.0 * (currSize) / 1024f + " KB");
            if (currSize > 6 * maxSize / 5) {
                if (100 * maxSize / currSize > 30) {
                    quality = 90;
                } else {
                    quality = 50;
                }
            }
        }

        return quality;
    }

    /**
     * 压缩Bitmap并存储到本地缓存文件
     */
    private void compressBitmapToFile(Bitmap bmp, File toFile,
                                      int imageMaxSize, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = quality;
        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // Lowers quality by 20 while it is above 45 and the output still exceeds the KB limit.
        // Starting at 90 it can step to 70, 50 and then 30, and 30 is the lowest it reaches.
        while (options > 45 && (baos.toByteArray().length / 1024) > imageMaxSize) {
            baos.reset();
            options -= 20;
            bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        Log.i("LOG_CAT", "zoom: " + options + "  size=" + baos.toByteArray().length / 1024);
        BufferedOutputStream bos;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(toFile));
            bos.write(baos.toByteArray());
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
