package com.lorratro.lib.api.callback;

public interface OnDownLoadListener {
    void onDownLoad(int downloadTaskId) ;
    /**
     * Both callbacks take an int downloadTaskId to tell downloads apart.
     */
    void onDownLoadFinish(boolean finish, int downloadTaskId);
}
