/*
 * Gson-mapped response carrying encrypted credentials. convert2Entity checks that the required
 * fields are present. It then passes accessToken and appKey through
 * ConvergenceEncrypt.decryptData, using the platform app key, the platform token, challenge and
 * iterateNum from HPNetSDK. The decoded values, with areaDomain and authDomain, go into an
 * OblatixInitEntity. Each failure is thrown as HPNetSDKException with code "HPNETSDK1-100018".
 */
package hik.common.os.hpnetsdk.platform.bean

import app.oblatix.entity.OblatixInitEntity

import app.oblatix.log.Logger

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import hik.common.os.encrypt.ConvergenceEncrypt
import hik.common.os.hpnetsdk.HPNetSDK
import hik.common.os.hpnetsdk.error.CustomError
import hik.common.os.hpnetsdk.error.ErrorUtil
import hik.common.os.hpnetsdk.error.HPNetSDKException

class OblatixInfoBean {
    @SerializedName("appKey")
    var appKey: String? = ""

    @SerializedName("accessToken")
    var accessToken: String? = ""

    @SerializedName("areaDomain")
    var areaDomain: String? = ""

    @SerializedName("authDomain")
    var authDomain: String? = ""

    @SerializedName("challenge")
    var challenge: String? = ""

    @SerializedName("iterateNum")
    var iterateNum: Int? = 0

    @Throws(HPNetSDKException::class)
    fun convert2Entity(): OblatixInitEntity {
        // An empty string fails this check just as null does; authDomain need only be present.
        if (authDomain == null
            || accessToken.isNullOrEmpty()
            || appKey.isNullOrEmpty()
            || areaDomain.isNullOrEmpty()
            || challenge.isNullOrEmpty()
            || iterateNum == null
        ) {
            throw HPNetSDKException(
                ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_INVALID_PARAM),
                "bean data exception"
            )
        }
        // decryptData returns null when decoding fails. The elvis operator turns that into an
        // exception, so no partial entity is ever built. accessToken and appKey use the same key
        // material, and they are decoded in that order.
        val decodeToken = ConvergenceEncrypt.decryptData(
            HPNetSDK.getPlatformAppKey(),
            challenge,
            HPNetSDK.getPlatformToken(),
            iterateNum!!,
            accessToken
        )
            ?: throw HPNetSDKException(
                ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_INVALID_PARAM),
                "accessToken decode failed"
            )
        val decodeAppKey = ConvergenceEncrypt.decryptData(
            HPNetSDK.getPlatformAppKey(),
            challenge,
            HPNetSDK.getPlatformToken(),
            iterateNum!!,
            appKey
        )
            ?: throw HPNetSDKException(
                ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_INVALID_PARAM),
                "appKey decode failed"
            )
        Logger.debug("OblatixInfoBean", "OblatixInfoBean=" + Gson().toJson(this))
        // The entity receives the decoded token and app key, while areaDomain and authDomain are
        // passed through unchanged.
        return OblatixInitEntity(
            decodeToken,
            decodeAppKey,
            areaDomain!!,
            authDomain!!
        )
    }
}
