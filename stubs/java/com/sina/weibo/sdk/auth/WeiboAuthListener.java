// Stand-in for the Sina Weibo SDK, which can't be had: the answer to an authorization.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    /** values: access_token, expires_in (seconds), uid, as strings */
    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
