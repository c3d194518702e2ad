package com.lorratro.lib.api.callback;

public interface OnUpLoaderListener {
    /**
     * onUpLoad identifies the upload both by an int id and by a String dataId.
     */
    void onUpLoad(boolean filishAndAll, int updloadId, int taskLeft, String dataId);
    void onUpLoadFinish(boolean finish, int upLoaderId) ;
}
