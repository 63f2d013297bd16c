/*
 * Holds an error as a prefixed code string and a message. The secondary constructor builds the
 * code through joinPrefixToCode and turns a null message into an empty one.
 */
package hik.common.os.hpnetsdk.error

/**
 * 错误封装类
 */
class HPNetError constructor(var code: String = "", var message: String = "") {

    constructor(type: String, code: Int, message: String?) : this() {
        this.code = ErrorUtil.joinPrefixToCode(type, code)
        this.message = message ?: ""
    }

}
