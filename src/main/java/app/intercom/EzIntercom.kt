/*
 * Runs Oblatix voice intercom for one device channel behind the IIntercom interface. startVoiceTalk
 * loads the device's Oblatix init data on an IO thread, from the GlobalManage cache or the platform
 * API, and then creates an EZPlayer whose messages reach ezMessageHandler on the main looper. That
 * handler keeps one watched talk resource in GlobalManage through setTalkKey. It also turns player
 * events into callback messages or errors, which are always posted to the main thread.
 * stopVoiceTalk, recycle and the scheduleTimeout task end the talk and release that resource.
 */
package app.intercom

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.EZPlayer
import com.videogo.openapi.EzvizAPI

import app.oblatix.entity.OblatixInitEntity
import app.oblatix.log.Logger
import app.oblatix.manager.GlobalManage
import app.net.ApiClient

import hik.common.os.hpnetsdk.MessageCode
import hik.common.os.hpnetsdk.callback.IntercomCallback
import hik.common.os.hpnetsdk.error.CustomError
import hik.common.os.hpnetsdk.error.ErrorManager
import hik.common.os.hpnetsdk.error.ErrorUtil
import hik.common.os.hpnetsdk.error.HPNetError
import hik.common.os.hpnetsdk.error.HPNetSDKException
import hik.common.os.hpnetsdk.platform.bean.OblatixInfoBean
import hik.common.os.hpnetsdk.platform.param.EzInfoParam
import hik.common.os.hpnetsdk.platform.param.Resource
import hik.common.os.hpnetsdk.player.IIntercom
import hik.common.os.hpnetsdk.player.param.HPNetIntercomParam

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.net.SocketTimeoutException

/**
 * devParam supplies the serial and channel used for the player, the cache key and the resource
 * keys; callback receives every message and error.
 */
class EzIntercom(val devParam: HPNetIntercomParam, val callback: IntercomCallback) : IIntercom {

    /**
     * Pending Runnable from scheduleTimeout, kept so that a newer schedule or an intercom-stopped
     * message can remove it from uiHandler.
     */
    private var timeoutTask: Runnable? = null
    /**
     * Player of the current talk; null when no talk is active or after a stop, recycle or timeout.
     */
    private var player: EZPlayer? = null
    internal var entity: OblatixInitEntity? = null
    val tag = "Intercom"
    /**
     * Main-looper handler that runs the callback notifications and the timeout task, so
     * IntercomCallback is always called on the main thread.
     */
    private var uiHandler: Handler = IntercomHandler(Looper.getMainLooper())
    /**
     * Receives EZPlayer messages on the main looper once startVoiceTalk attaches it to the player.
     */
    private var ezMessageHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Logger.error(tag, "handleEzMsg msg: ${msg.what}")
            if (MessageCode.isIntercomStopped(msg.what)) {
                // The talk ended, so release the watched resource and drop any pending timeout so
                // it cannot stop a later talk.
                setTalkKey(null)
                cancelTimeout()
            } else if (MessageCode.isIntercomStarted(msg.what)) {
                scheduleTimeout(GlobalManage.refreshIntervalMs)
                // The key mixes time, serial, channel and this object's hash, so each started talk
                // watches a distinct resource; setTalkKey releases the previous one first.
                setTalkKey(
                    "talk-" +
                        System.currentTimeMillis() + "-" +
                        devParam.devSerial + "-" +
                        devParam.channelNo + "-" +
                        this@EzIntercom.hashCode()
                )
            }
            // -1 means the message has no mapped Oblatix code and needs no further handling.
            val ezCode = MessageCode.getEzMsgCode(msg.what, true)
            if (ezCode == -1) return
            when (ezCode) {
                // Only codes 302 and 303 reach the callback. A plain message is forwarded as is.
                // An EZOpenSDK error becomes an HPNetError with prefix "4", using the code
                // ErrorUtil extracts or, failing that, msg.what, plus msg.obj's text when present.
                302, 303 -> {
                    if (!ErrorUtil.isErrorMsgOfEzOpenSDK(msg.what)) {
                        notifyMessage(ezCode)
                    } else {
                        msg.obj?.let {
                            val code = ErrorUtil.getErrorCodeOfEzsdk(msg)
                            if (code == null) {
                                notifyError(HPNetError("4", msg.what, msg.obj.toString()))
                            } else {
                                notifyError(HPNetError("4", code, msg.obj.toString()))
                            }
                        } ?: let {
                            notifyError(HPNetError("4", msg.what, null))
                        }
                    }
                }
                else -> return
            }
        }
    }

    /**
     * Plain main-looper handler that adds no message handling of its own.
     */
    class IntercomHandler(looper: Looper) : Handler(looper)

    /**
     * Loads the Oblatix init data of the device (cached or from the platform) and emits the last error;
     * an error with an empty code means success.
     */
    private fun getTalkSession(): Observable<HPNetError> {
        /**
         * Locking on this serializes loads started by this instance; the shared cache itself is
         * read under the GlobalManage lock.
         */
        synchronized(this) {
            val devSerial = devParam.devSerial
            val oblatix = synchronized(GlobalManage) {
                GlobalManage.entityByDevice[devSerial]
            }
            // On a cache miss, fetch synchronously from the platform with the global token; this
            // blocks, which is why getTalk subscribes on the IO scheduler.
            if (oblatix == null) {
                try {
                    val api = ApiClient.getStreamApi()
                    val dataInfo: OblatixInfoBean? = if (api == null) {
                        null
                    } else {
                        try {
                            val response = api.getOblatixToken(GlobalManage.getAuthHeader(), EzInfoParam(devSerial)).execute()
                            // HTTP failures carry prefix "2" with the status code, e.g. a 500
                            // becomes joinPrefixToCode("2", 500); a body errorCode other than "0"
                            // is passed through as the code.
                            if (!response.isSuccessful) {
                                throw HPNetSDKException(
                                    ErrorUtil.joinPrefixToCode("2", response.code()),
                                    response.message()
                                )
                            }
                            val body = response.body()!!
                            if (body.errorCode != "0") {
                                throw HPNetSDKException(body.errorCode ?: "", body.message)
                            }
                            body.data as OblatixInfoBean
                        } catch (e: Exception) {
                            if (e is HPNetSDKException) {
                                throw e
                            }
                            if (e is JsonParseException || e is JsonIOException) {
                                throw HPNetSDKException(ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_RESP_BODY_ERROR), e.message, e)
                            }
                            if (e is SocketTimeoutException) {
                                throw HPNetSDKException(ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_REQUEST_TIMEOUT), e.message, e)
                            }
                            throw HPNetSDKException(ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_NETWORK_EXCEPTION), e.message, e)
                        }
                    }
                    val dataEntity = dataInfo?.convert2Entity()
                    // A null API client or a failed conversion leaves no entity and records
                    // 100099.
                    if (dataEntity == null) {
                        val code = ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_UNKNOWN)
                        ErrorManager.setLastError(HPNetError(code, "data from saas is invalid"))
                    } else {
                        setData(dataEntity)
                    }
                } catch (e: HPNetSDKException) {
                    e.printStackTrace()
                    ErrorManager.setLastError(HPNetError(e.code, e.message ?: ""))
                } catch (e: Exception) {
                    e.printStackTrace()
                    val code = ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_UNKNOWN)
                    ErrorManager.setLastError(HPNetError(code, e.message ?: ""))
                }
            } else {
                setData(oblatix)
            }
        }
        return Observable.just(ErrorManager.getLastError() ?: HPNetError())
    }

    /**
     * Keeps at most one type-4 resource watched per instance. The old key is released before the
     * new one is watched, and an equal key does nothing, so repeated calls with null change
     * nothing.
     */
    private fun setTalkKey(key: String?) {
        if (talkKey == key) return
        talkKey?.let {
            GlobalManage.releaseResource(
                Resource(
                    devParam.devSerial,
                    devParam.channelNo.toString(),
                    it,
                    4
                )
            )
        }
        key?.let {
            GlobalManage.watchResource(
                Resource(
                    devParam.devSerial,
                    devParam.channelNo.toString(),
                    it,
                    4
                )
            )
        }
        talkKey = key
    }

    override fun recycle() {
        // A load still pending never goes on to create a player, and no timeout fires later.
        subscription?.dispose()
        cancelTimeout()
        // The player is captured before the field is nulled so it can still be handed to
        // EZGlobalSDK for release at the end.
        val current = player
        player?.stopVoiceTalk()
        setTalkKey(null)
        player = null
        // Removes this channel's session entry and stops the global poll once no players or
        // sessions remain, under the GlobalManage lock shared with other instances.
        synchronized(GlobalManage) {
            val key = GlobalManage.buildKey(devParam.devSerial, devParam.channelNo.toString())
            val sessions = GlobalManage.sessions
            sessions.remove(key)
            if (GlobalManage.playersByDevice.isEmpty() && sessions.isEmpty()) {
                GlobalManage.cancelPoll()
            }
        }
        EZGlobalSDK.getInstance().releasePlayer(current)
    }

    private var subscription: Disposable? = null
    private var talkKey: String? = null

    /**
     * 开始语音对讲
     */
    override fun startVoiceTalk(isDeviceTalk: Boolean, safeKey: String?) {
        // Disposing the previous load means only the latest start goes on to create a player.
        subscription?.dispose()
        // Registered by serial and channel, so the platform's poll and new credentials reach it.
        GlobalManage.sessions[GlobalManage.buildKey(devParam.devSerial, devParam.channelNo.toString())] = WeakReference(this)
        // observeOn runs this handler on the main looper, like stopVoiceTalk, recycle, the timeout
        // and the player events through ezMessageHandler, so they all see one player field. If
        // createPlayer returns null, nothing is reported.
        subscription = getTalk()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.code.isEmpty()) {
                    Logger.error(tag, "startPlay")
                    val player = EzvizAPI.getInstance().createPlayer(devParam.devSerial, devParam.channelNo)
                    player?.let {
                        this.player?.let { old ->
                            old.stopVoiceTalk()
                            EZGlobalSDK.getInstance().releasePlayer(old)
                        }
                        this.player = it
                        it.setHandler(ezMessageHandler)
                        it.setPlayVerifyCode(safeKey)
                        it.startVoiceTalk(isDeviceTalk)
                    }
                } else {
                    notifyError(result)
                }
            }, { e ->
                e.printStackTrace()
                // Stream errors map to code 100099 with prefix "1".
                notifyError(HPNetError("1", CustomError.ERROR_UNKNOWN, e.message))
            })
    }

    override fun stopVoiceTalk() {
        // Unlike recycle, this keeps the session entry and does not release the player to
        // EZGlobalSDK. A load still pending never goes on to start the talk.
        subscription?.dispose()
        player?.stopVoiceTalk()
        setTalkKey(null)
        player = null
    }

    private fun getTalk(): Observable<HPNetError> {
        // defer postpones the blocking session load until subscription, so it runs on
        // Schedulers.io() rather than on the caller's thread.
        return Observable.defer { getTalkSession() }.subscribeOn(Schedulers.io())
    }

    /**
     * Stores the entity locally, caches it per device serial for later instances, and then applies
     * it globally.
     */
    private fun setData(oblatixInitEntity: OblatixInitEntity) {
        entity = oblatixInitEntity
        val key = devParam.devSerial
        synchronized(GlobalManage) {
            GlobalManage.entityByDevice[key] = oblatixInitEntity
        }
        GlobalManage.applyInitData(oblatixInitEntity)
    }

    internal fun notifyMessage(message: Int) {
        uiHandler.post { callback.didReceiveMessage(this@EzIntercom, message) }
    }

    /**
     * The talk key is cleared on the main thread just before the error reaches the callback.
     */
    private fun notifyError(result: HPNetError) {
        uiHandler.post {
            setTalkKey(null)
            callback.didReceiveError(this@EzIntercom, result)
        }
    }

    private fun cancelTimeout() {
        timeoutTask?.let {
            uiHandler.removeCallbacks(it)
            timeoutTask = null
        }
    }

    /**
     * Replaces any earlier timeout. A negative delay is clamped to 0, e.g. -500 runs the task as
     * soon as the main looper reaches it. The task stops the talk, releases the resource and
     * reports message 301.
     */
    fun scheduleTimeout(timeoutMs: Long) {
        cancelTimeout()
        var delay = timeoutMs
        if (delay < 0L) {
            delay = 0L
        }
        val task = Runnable {
            player?.stopVoiceTalk()
            setTalkKey(null)
            player = null
            notifyMessage(301)
        }
        timeoutTask = task
        uiHandler.postDelayed(task, delay)
    }
}
