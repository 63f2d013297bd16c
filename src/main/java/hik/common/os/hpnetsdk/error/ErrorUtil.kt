/*
 * Helpers that turn platform messages and codes into the SDK's string error codes and sort them.
 */
package hik.common.os.hpnetsdk.error

import android.os.Message

import com.ez.stream.JsonUtils

import org.json.JSONObject

object ErrorUtil {

    /**
     * Turns msg.obj into JSON with JsonUtils, parses the result and reads its integer "errorCode".
     * It returns null when obj is null or when any step throws, for example when the JSON has no
     * "errorCode" key.
     */
    internal fun getErrorCodeOfEzsdk(msg: Message): Int? {
        if (msg.obj == null) return null
        try {
            val objStr = JsonUtils.toJson(msg.obj)
            val jsonObject = JSONObject(objStr)
            return jsonObject.getInt("errorCode")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Matches the full prefixed code string exactly. For example, "HPNETSDK4-400036" matches, but
     * the bare "4-400036" does not. The last entry gives "HPNETSDK3-20010".
     */
    fun isVerifyCodeError(code: String): Boolean {
        //判断错误码是否属于验证码类错误
        return when (code) {
            joinPrefixToCode(
                "4",
                400035
            ) -> true
            joinPrefixToCode(
                "4",
                400036
            ) -> true
            joinPrefixToCode(
                "4",
                320021
            ) -> true
            joinPrefixToCode(
                "4",
                120010
            ) -> true
            joinPrefixToCode(
                "3",
                20010
            ) -> true
            else -> false
        }
    }

    /**
     * Builds codes of the form "HPNETSDK<type>-<code>". For example, type "4" and code 400035 give
     * "HPNETSDK4-400035".
     */
    internal fun joinPrefixToCode(type: String, code: Int): String = "HPNETSDK$type-$code"

    /**
     * Returns true only for the fixed set of Message.what values listed below and false for
     * everything else.
     */
    internal fun isErrorMsgOfEzOpenSDK(what: Int): Boolean {
        return when (what) {
            101,
            203,
            103,
            118,
            106,
            208,
            108,
            206,
            132,
            213,
            110,
            210,
            112,
            209,
            114,
            120,
            215,
            122,
            111,
            130,
            124 -> true
            else -> false
        }
    }

}
