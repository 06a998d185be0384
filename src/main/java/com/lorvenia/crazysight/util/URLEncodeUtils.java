package com.lorvenia.crazysight.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encodes a URL (or title) to pass it through WebViewActivity's extras, and decodes it there, as
 * UTF-8 percent-encoding.
 */
public class URLEncodeUtils {

    private static final String CHARSET = "UTF-8";

    public static String encodeURL(String url) {
        try {
            // Spaces encode as "+" and a literal "+" as %2B. decodeURL reverses both, so the two
            // methods round-trip a string.
            return URLEncoder.encode(url, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    public static String decodeURL(String url) {
        try {
            // A "%" followed by anything other than two hex digits makes URLDecoder throw
            // IllegalArgumentException.
            return URLDecoder.decode(url, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
