// Stand-in for the old WeChat SDK, which can't be had: sign-in with WeChat.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() { return 1; }
    }

    public static class Resp extends BaseResp {
        /** one-time code the app's server exchanges for the user's token */
        public String code;
        public String state;

        @Override
        public int getType() { return 1; }
    }

    private SendAuth() {}
}
