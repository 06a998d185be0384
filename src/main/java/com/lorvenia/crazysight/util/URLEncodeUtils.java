package com.lorvenia.crazysight.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encodes a URL (or title) to pass it through WebViewActivity's extras, and decodes it there.
 * encodeURL marks what it encodes with a prefix, and decodeURL decodes only marked strings: a URL
 * that was passed raw (an Alipay payment URL with '+' and '%xx' in its query, say) comes back
 * unchanged, while an encoded one comes back exactly as it was before encodeURL.
 */
public class URLEncodeUtils {

    /** Marks a string made by encodeURL; URLEncoder's output never contains ':'. */
    private static final String PREFIX = "urlenc:";

    private static final String CHARSET = "UTF-8";

    /**
     * Percent-encodes the whole string (UTF-8) and marks it as encoded; null stays null.
     */
    public static String encodeURL(String url) {
        if (url == null) {
            return null;
        }
        try {
            return PREFIX + URLEncoder.encode(url, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encodeURL. Input without encodeURL's mark, null included, is returned as it is.
     */
    public static String decodeURL(String url) {
        if (url == null || !url.startsWith(PREFIX)) {
            return url;
        }
        try {
            return URLDecoder.decode(url.substring(PREFIX.length()), CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // Carries the mark but is not encodeURL's output: leave it alone.
            return url;
        }
    }
}
