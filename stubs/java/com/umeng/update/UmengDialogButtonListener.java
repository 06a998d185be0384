// Stand-in for the Umeng update SDK, which can't be had: the update dialog's button callback.
package com.umeng.update;

public interface UmengDialogButtonListener {
    /** status is UpdateStatus.Update, NotNow or Ignore. */
    void onClick(int status);
}
