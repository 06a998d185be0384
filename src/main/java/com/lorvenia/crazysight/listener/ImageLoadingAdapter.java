package com.lorvenia.crazysight.listener;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * An image loading listener that ignores every event; callers override the ones they need.
 */
public class ImageLoadingAdapter extends SimpleImageLoadingListener {
}
