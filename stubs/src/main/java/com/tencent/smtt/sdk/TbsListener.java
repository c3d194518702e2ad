// Stand-in for Tencent's X5 browser kernel SDK (outside code that can't be had here): kernel download/install events.
package com.tencent.smtt.sdk;

public interface TbsListener {
    void onDownloadFinish(int code);

    void onInstallFinish(int code);

    void onDownloadProgress(int progress);
}
