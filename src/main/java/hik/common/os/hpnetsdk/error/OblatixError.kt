/*
 * String codes for the streaming download, written as "<type>-<code>" without the HPNETSDK prefix
 * that joinPrefixToCode adds. Some of these codes are download progress signals, not failures.
 */
package hik.common.os.hpnetsdk.error

object OblatixError {
    const val ERROR_EZSTREAM_DOWNLOAD_START = "4-4000097"//开始下载的进度回调
    const val ERROR_EZSTREAM_DOWNLOAD_STOP = "4-4000098"//手动结束下载的进度回调
    const val ERROR_EZSTREAM_DOWNLOAD_OTHER = "4-4000099"//下载遇到其他错误的进度回调
    const val ERROR_EZSTREAM_DOWNLOAD_VERIFYCODE = "4-400036"//验证码错误
    const val ERROR_EZSTREAM_DOWNLOAD_SYSTRANSFORM = "4-320027"
    const val ERROR_EZSTREAM_DOWNLOAD_MAX_CONNECTIONS = "4-395416"//超出最大连接数
}
