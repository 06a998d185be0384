// Stand-in for the Umeng update SDK, which can't be had: result of an update check.
package com.umeng.update;

public interface UmengUpdateListener {
    /** updateStatus is one of UpdateStatus.Yes/No; updateInfo is only set for Yes. */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
