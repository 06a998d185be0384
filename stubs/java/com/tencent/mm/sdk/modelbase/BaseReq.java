// Stand-in for the old WeChat SDK, which can't be had: a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    /** chosen by the caller; comes back in the response */
    public String transaction;

    /** 1: SendAuth (login), 2: SendMessageToWX (share) */
    public abstract int getType();
}
