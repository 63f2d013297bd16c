/*
 * Entry point of the player SDK. initWithAreaDomain keeps the platform credentials, points the
 * platform client at the domain and asks the platform for the stream configuration on an io
 * thread; the answer sets how long a stream plays before the platform must renew it. The create
 * calls build the players and register them with GlobalManage.
 */
package hik.common.os.hpnetsdk

import android.app.Application
import app.intercom.PlaybackPlayer
import app.intercom.PreviewPlayer
import app.net.ApiClient
import app.oblatix.log.Logger
import app.oblatix.manager.GlobalManage
import hik.common.os.hpnetsdk.callback.InitCallback
import hik.common.os.hpnetsdk.callback.PlaybackCallback
import hik.common.os.hpnetsdk.callback.PreviewCallback
import hik.common.os.hpnetsdk.error.CustomError
import hik.common.os.hpnetsdk.error.ErrorUtil
import hik.common.os.hpnetsdk.error.HPNetError
import hik.common.os.hpnetsdk.error.HPNetSDKException
import hik.common.os.hpnetsdk.player.HPNetPlaybackPlayer
import hik.common.os.hpnetsdk.player.HPNetPreviewPlayer
import hik.common.os.hpnetsdk.player.param.HPNetPlayerParam
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

object HPNetSDK {
    var application: Application? = null
    private var platformToken = ""
    private var platformAppKey = ""

    fun getPlatformToken() = platformToken

    fun getPlatformAppKey() = platformAppKey

    fun isHardDecode() = false

    fun openLog(enable: Boolean) {
        Logger.enabled = enable
    }

    /**
     * Reports through callback on an io thread: success once the platform answered the stream
     * configuration, otherwise the mapped error (prefix 2 with the HTTP status, the platform's own
     * code, or prefix 1 with 100007 when the platform can't be reached).
     */
    fun initWithAreaDomain(application: Application, domain: String, token: String, appKey: String, callback: InitCallback) {
        this.application = application
        platformToken = token
        platformAppKey = appKey
        ApiClient.baseUrl = if (domain.endsWith("/")) domain else "$domain/"
        ApiClient.api = null
        Observable.fromCallable {
            val response = ApiClient.getStreamApi()!!.getStreamConfig(GlobalManage.getAuthHeader()).execute()
            if (!response.isSuccessful) {
                throw HPNetSDKException(ErrorUtil.joinPrefixToCode("2", response.code()), response.message())
            }
            val body = response.body()!!
            if (body.errorCode != "0") throw HPNetSDKException(body.errorCode ?: "", body.message)
            GlobalManage.refreshIntervalMs = body.data!!.refreshInterval * 1_000L
        }.subscribeOn(Schedulers.io())
            .subscribe({ callback.onInitSuccess() }, { e ->
                callback.onInitFail(
                    if (e is HPNetSDKException) HPNetError(e.code, e.message ?: "")
                    else HPNetError("1", CustomError.ERROR_NETWORK_EXCEPTION, e.message)
                )
            })
    }

    fun createPreviewPlayer(param: HPNetPlayerParam, callback: PreviewCallback): HPNetPreviewPlayer =
        PreviewPlayer(param, callback).also { GlobalManage.registerPlayer(it) }

    fun createPlaybackPlayer(param: HPNetPlayerParam, callback: PlaybackCallback): HPNetPlaybackPlayer =
        PlaybackPlayer(param, callback).also { GlobalManage.registerPlayer(it) }
}
