package com.lorratro.lib.api.callback;

public interface OnDownLoadListener {
    void onDownLoad(int progress) ;
    /**
     * onDownLoad gets the progress in percent; onDownLoadFinish gets 0 or a DownLoader error code.
     */
    void onDownLoadFinish(boolean success, int errorCode);
}
