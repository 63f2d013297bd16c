/*
 * Downloads a device recording between two times into a file and reports the result through a
 * DownloadFileResultCallback. startDownloadFile fetches device info first, then rejects spans
 * longer than five minutes. It then builds one shared download object, attaches a callback that
 * maps SDK errors to string codes, and starts it, stopping any earlier one. stopDownloadFile acts
 * on the download started last.
 */
package hik.common.os.hpnetsdk.player.download

import app.oblatix.log.Logger
import app.oblatix.manager.GlobalManage
import com.videogo.openapi.EZOpenSDKListener
import com.videogo.openapi.bean.EZDeviceRecordFile
import com.videogo.stream.EZDeviceStreamDownload
import hik.common.os.hpnetsdk.error.ErrorManager
import hik.common.os.hpnetsdk.error.OblatixError
import java.io.File
import java.util.Calendar

object DownloadFileManager {

    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
     */
    private const val MAX_DOWNLOAD_TIME = 1000 * 60 * 5L
    /**
     * Holds only the most recently started download. Starting another stops this one before
     * replacing the reference, so stopDownloadFile always reaches the one running.
     */
    private var mStreamDownload: EZDeviceStreamDownload? = null

    fun startDownloadFile(
        devSerial: String,
        channelNo: Int,
        safeKey: String,
        startTime: Calendar,
        stopTime: Calendar,
        saveFilePath: String,
        downloadFileResultCallback: DownloadFileResultCallback
        ) {
        val fetchDeviceInfoResult = GlobalManage.fetchDeviceInfo(devSerial, null)

        // Returns early only when a last error exists to report; otherwise execution continues to
        // the time check.
        if (!fetchDeviceInfoResult) {
            ErrorManager.getLastError()?.let {
                downloadFileResultCallback.onError(it.code)
                return
            }
        }

        val timeLength =  stopTime.timeInMillis - startTime.timeInMillis //录像时间长度
        // A span of exactly 300000 ms passes, while 300001 ms is rejected.
        if (timeLength > MAX_DOWNLOAD_TIME) {
            downloadFileResultCallback.onError("1-100017")
            return
        }

        val recordFile = EZDeviceRecordFile()
        recordFile.setStartTime(startTime)
        recordFile.setStopTime(stopTime)
        // One download at a time: an earlier one still running is stopped first.
        mStreamDownload?.stop()
        mStreamDownload  = EZDeviceStreamDownload(saveFilePath, devSerial, channelNo, recordFile)

        mStreamDownload?.let {
            it.setSecretKey(safeKey)
        }

        mStreamDownload?.setStreamDownloadCallback(object : EZOpenSDKListener.EZStreamDownloadCallback {
              override fun onError(ezStreamDownloadError: EZOpenSDKListener.EZStreamDownloadError) {
                  // Removes whatever was written at saveFilePath before the error is reported. A
                  // failed delete is only logged.
                  val deleteRecursively = File(saveFilePath).deleteRecursively()
                  if (!deleteRecursively) {
                      Logger.debug("HPNetSDKLog", "delete file fail...")
                  }
                  // Default code, kept for any error value not matched below.
                  var errorCode = OblatixError.ERROR_EZSTREAM_DOWNLOAD_OTHER;

                  when (ezStreamDownloadError) {
                      EZOpenSDKListener.EZStreamDownloadError.ERROR_EZSTREAM_DOWNLOAD_START -> {
                          errorCode = OblatixError.ERROR_EZSTREAM_DOWNLOAD_START

                      }
                      EZOpenSDKListener.EZStreamDownloadError.ERROR_EZSTREAM_DOWNLOAD_STOP -> {
                          errorCode = OblatixError.ERROR_EZSTREAM_DOWNLOAD_STOP
                      }
                      EZOpenSDKListener.EZStreamDownloadError.ERROR_EZSTREAM_DOWNLOAD_VERIFYCODE -> {
                          errorCode = OblatixError.ERROR_EZSTREAM_DOWNLOAD_VERIFYCODE
                      }
                      EZOpenSDKListener.EZStreamDownloadError.ERROR_EZSTREAM_DOWNLOAD_SYSTRANSFORM -> {
                          errorCode = OblatixError.ERROR_EZSTREAM_DOWNLOAD_SYSTRANSFORM
                      }
                      EZOpenSDKListener.EZStreamDownloadError.ERROR_EZSTREAM_DOWNLOAD_MAX_CONNECTIONS -> {
                          errorCode = OblatixError.ERROR_EZSTREAM_DOWNLOAD_MAX_CONNECTIONS;
                      }
                    else -> {

                    }
                }
                  Logger.error("HPNetSDKLog", "download fail \uff1a$ezStreamDownloadError")
                  downloadFileResultCallback.onError(errorCode)
              }
              override fun onSuccess(filePath: String) {
                  // Reports the caller's saveFilePath rather than the filePath argument the SDK
                  // passes in.
                  downloadFileResultCallback.onSuccess(saveFilePath)
              }
          })

        // The secret key and callback are set before start so they are in place for the whole
        // download.
        mStreamDownload?.start()
    }

    fun stopDownloadFile() {
        // Does nothing if no download has been started yet.
        mStreamDownload?.stop()
    }
}
