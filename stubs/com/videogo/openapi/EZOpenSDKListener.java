/*
 * Stand-in for the video cloud SDK's listeners: the outcome of a recording download.
 */
package com.videogo.openapi;

public class EZOpenSDKListener {
    public enum EZStreamDownloadError {
        ERROR_EZSTREAM_DOWNLOAD_START, ERROR_EZSTREAM_DOWNLOAD_STOP, ERROR_EZSTREAM_DOWNLOAD_VERIFYCODE,
        ERROR_EZSTREAM_DOWNLOAD_SYSTRANSFORM, ERROR_EZSTREAM_DOWNLOAD_MAX_CONNECTIONS, ERROR_EZSTREAM_DOWNLOAD_OTHER
    }

    public interface EZStreamDownloadCallback {
        void onSuccess(String filePath);

        void onError(EZStreamDownloadError error);
    }
}
