// Stand-in for the Tencent Weibo SDK, which can't be had: a token from single sign-on.
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {
    public String accessToken;
    public String openID;
    /** seconds */
    public long expiresIn;
}
