// Stand-in for the QQ (Tencent Connect) SDK, which can't be had: the answer to a login.
package com.tencent.tauth;

public interface IUiListener {
    /** response: a JSONObject with openid, access_token, expires_in */
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
