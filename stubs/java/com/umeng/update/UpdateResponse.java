// Stand-in for the Umeng update SDK, which can't be had: what a check found. The stand-in never
// finds an update, so none is ever made; the fields are those MainActivity reads.
package com.umeng.update;

public class UpdateResponse {
    public boolean hasUpdate;
    public String version;
    public String path;
    public String updateLog;
    public boolean delta;
    public String new_md5;
    public String patch_md5;
    public String proto_ver;
    public String size;
    public String target_size;
}
