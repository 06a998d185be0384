package com.lorvenia.crazysight.util;

/**
 * Text helpers for one-line views.
 */
public class MyTextUtil {

    /**
     * Turns line breaks into spaces, so names and titles fit on one line; null stays null.
     */
    public static String ignoreLineFeed(String text) {
        if (text == null) {
            return null;
        }
        // A run of CR and LF characters, as in "\r\n", becomes one space rather than two.
        return text.replaceAll("[\\r\\n]+", " ");
    }
}
