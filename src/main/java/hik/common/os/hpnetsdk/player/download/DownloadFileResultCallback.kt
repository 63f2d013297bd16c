/*
 * Callbacks that receive either the saved file path or an error code after a download.
 */
package hik.common.os.hpnetsdk.player.download

/**
 * 录像下载后的回调
 */
interface DownloadFileResultCallback {
    fun onSuccess(saveFilePath: String)
    fun onError(errorCode: String)
}
