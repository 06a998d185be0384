// Stand-in for the old WeChat SDK, which can't be had: sharing a message to WeChat.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {

    public static class Req extends BaseReq {
        /** to a chat */
        public static final int WXSceneSession = 0;
        /** to Moments */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() { return 2; }
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() { return 2; }
    }

    private SendMessageToWX() {}
}
