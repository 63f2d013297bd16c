/*
 * Exception that carries a string error code, usually one from joinPrefixToCode, along with its
 * message and an optional cause.
 */
package hik.common.os.hpnetsdk.error

class HPNetSDKException : Exception {
    val code: String

    constructor(code: String, message: String?) : super(message) {
        this.code = code
    }

    constructor(code: String, message: String?, cause: Throwable?) : super(message, cause) {
        this.code = code
    }
}
