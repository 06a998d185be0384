package com.lorvenia.crazysight.util;

import android.text.TextPaint;
import android.text.style.StyleSpan;

/**
 * A style span that also takes the underline off a link.
 */
public class MyStyleSpan extends StyleSpan {

    public MyStyleSpan(int style) {
        super(style);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // The underline is cleared on the paint after super has applied the style, so the text
        // draws without it.
        ds.setUnderlineText(false);
    }
}
