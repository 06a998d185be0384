// Stand-in for the old WeChat SDK, which can't be had: the message shared.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    /** what the message carries, e.g. a WXWebpageObject */
    public interface IMediaObject {}

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {}

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
