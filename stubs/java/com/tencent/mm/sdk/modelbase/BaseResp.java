// Stand-in for the old WeChat SDK, which can't be had: WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    public int errCode;
    public String errStr;
    /** the request's transaction */
    public String transaction;

    /** the type of the request answered: 1 SendAuth, 2 SendMessageToWX */
    public abstract int getType();
}
