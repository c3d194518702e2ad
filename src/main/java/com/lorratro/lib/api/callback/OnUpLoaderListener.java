package com.lorratro.lib.api.callback;

public interface OnUpLoaderListener {
    /**
     * onUpLoad tells each region's 1-based number, the region count and the region as JSON.
     */
    void onUpLoad(boolean isSuccess, int uploadCount, int regionCount, String region);
    void onUpLoadFinish(boolean isSuccess, int failCount) ;
}
