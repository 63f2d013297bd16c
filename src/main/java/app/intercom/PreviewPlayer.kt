/*
 * Shows live video from one device channel through the Oblatix SDK. startRealPlay and
 * changeStreamType both write the stream level into the cached camera info and fire an io-thread
 * request to set it on the device. Each then waits for lastErrorAsync before startPlayer rebuilds
 * the EZPlayer under stateLock. The two paths differ only in the handler attached to the new
 * player, realPlayHandler or fallbackHandler, and in the operation type used for failures, 0 or 6.
 * stopRealPlay marks the player destroyed and releases it under the same lock.
 */
package app.intercom

import android.os.Handler
import android.os.Looper
import android.os.Message

import app.oblatix.log.Logger
import app.oblatix.manager.GlobalManage

import com.videogo.camera.CameraManager
import com.videogo.exception.BaseException
import com.videogo.openapi.EzvizAPI

import hik.common.os.hpnetsdk.HPNetSDK
import hik.common.os.hpnetsdk.callback.PreviewCallback
import hik.common.os.hpnetsdk.error.HPNetError
import hik.common.os.hpnetsdk.player.AbsPlayer
import hik.common.os.hpnetsdk.player.HPNetPreviewPlayer
import hik.common.os.hpnetsdk.player.SupportItem
import hik.common.os.hpnetsdk.player.param.HPNetPlayerParam

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.schedulers.Schedulers

internal class PreviewPlayer(
    private var mPreviewPlayerParam: HPNetPlayerParam,
    callback: PreviewCallback
) : AbsPlayer(mPreviewPlayerParam, callback), HPNetPreviewPlayer {

    /**
     * Log tag for the startPlay markers and setDeviceVideoLevel errors.
     */
    private val tag = "PreviewPlayer"
    /**
     * Handed to the player built by changeStreamType, so its SDK messages reach
     * handlePlayerMessage with isFallback true.
     */
    private lateinit var fallbackHandler: Handler
    /**
     * Handler for players built by startRealPlay, and also the target of messages 103 and 106
     * posted on stream failures.
     */
    private lateinit var realPlayHandler: Handler
    // 播放器的密钥（就是设备验证码）
    private var playVerifyCode: String? = ""
    /**
     * Saved by startRealPlay so changeStreamType can start the new player with the same key.
     */
    private var safeKey: String? = ""

    init {
        realPlayHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                handlePlayerMessage(msg, isForPreview = true, isFallback = false)
            }
        }
        fallbackHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                handlePlayerMessage(msg, isForPreview = true, isFallback = true)
            }
        }
    }

    override fun getCapacitySupport(supportItem: SupportItem): Boolean {
        return checkCapacitySupport(supportItem)
    }

    /**
     * Reports the level last written by startPlayer, not necessarily what setDeviceVideoLevel
     * applied.
     */
    override fun getStreamType(): Int {
        return mPreviewPlayerParam.videoLevel
    }

    /**
     * Runs in order: level change, then lastErrorAsync, then startPlayer on success or message 103
     * if the stream fails.
     */
    override fun startRealPlay(streamType: Int, safeKey: String?) {
        isDestroyed = false
        this.safeKey = safeKey
        // Subscribed with no consumer, so the device-side level change runs on an io thread
        // alongside the start, and its result code does not decide whether playback begins.
        setStreamTypeObservable(streamType).subscribe()
        // Disposing the previous wait drops the result of any start or stream change still
        // pending.
        playDisposable?.dispose()
        playDisposable = lastErrorAsync.subscribe({ error ->
            onStartPlayResult(streamType, safeKey, error)
        }, {
            postErrorMessage(it)
        })
    }

    /**
     * Reuses the key saved by startRealPlay; stream failures post message 106, and error results
     * report operation type 6.
     */
    override fun changeStreamType(streamType: Int) {
        isDestroyed = false
        setStreamTypeObservable(streamType).subscribe()
        playDisposable?.dispose()
        playDisposable = lastErrorAsync.subscribe({ error ->
            onFallbackStartResult(streamType, error)
        }, {
            postPlayFailed(it)
        })
    }

    /**
     * Setting isDestroyed before tear-down makes a start still waiting on lastErrorAsync return in
     * startPlayer without building a player.
     */
    override fun stopRealPlay(): Boolean {
        isDestroyed = true
        onStateChanged(true)
        return true
    }

    /**
     * Updates the cached camera's videoLevel immediately, but the device request is deferred until
     * subscription and then runs on an io thread.
     */
    fun setStreamTypeObservable(streamType: Int): Observable<Int> {
        val cameraInfo =
            CameraManager.getInstance().getAddedCamera(this.mPreviewPlayerParam.devSerial, this.mPreviewPlayerParam.channelNo)
        cameraInfo?.let {
            it.videoLevel = streamType
        }
        return Observable.defer {
            trySetVideoLevel(streamType)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * isFallback only selects fallbackHandler over realPlayHandler.
     */
    fun startPlayer(streamType: Int, safeCode: String?, isFallback: Boolean) {
        if (isRecycled) {
            onPlayerError(if (isFallback) 6 else 0, notStartedError)
            return
        }
        GlobalManage.registerLatestPlayer(this)
        // onStateChanged(false) relies on this lock already being held.
        stateLock.lock()
        // Checked after registration and under the lock that stopRealPlay takes, so a stop during
        // the async wait wins.
        if (isDestroyed) {
            stateLock.unlock()
            return
        }
        onStateChanged(false)
        try {
            // The param's videoLevel is written before creation, so getStreamType reflects the
            // requested level.
            mPreviewPlayerParam.videoLevel = streamType
            ezPlayer = EzvizAPI.getInstance()
                .createPlayer(mPreviewPlayerParam.devSerial, mPreviewPlayerParam.channelNo)
            if (ezPlayer != null) {
                ezPlayer!!.setHandler(if (isFallback) fallbackHandler else realPlayHandler)
                ezPlayer!!.setSurfaceHold(mPreviewPlayerParam.surfaceView.holder)
                ezPlayer!!.setHardDecode(
                    HPNetSDK.isHardDecode()

                )
                // Recorded even when null, replacing any earlier code.
                playVerifyCode = safeCode
                safeCode?.let {
                    ezPlayer!!.setPlayVerifyCode(it)
                }
                Logger.error(tag, "startRealPlay")
                ezPlayer!!.startRealPlay()
            }
        } finally {
            stateLock.unlock()
        }
    }

    /**
     * isStopped true takes stateLock here, while false expects startPlayer to hold it; the player
     * is stopped, then released, then cleared.
     */
    override fun onStateChanged(isStopped: Boolean) {
        if (isStopped) {
            stateLock.lock()
        }
        try {
            releaseResources()
            ezPlayer?.let { currentObPlayer ->
                isPlaying = false
                currentObPlayer.stopRealPlay()
                currentObPlayer.release()
            }
            ezPlayer = null
        } finally {
            if (isStopped) {
                stateLock.unlock()
            }
        }
    }

    /**
     * An empty error code means lastErrorAsync found no error.
     */
    private fun onStartPlayResult(streamType: Int, safeKey: String?, error: HPNetError) {
        if (error.code.isEmpty()) {
            Logger.error(tag, "startPlay")
            startPlayer(streamType, safeKey, false)
        } else {
            onPlayerError(0, error)
        }
    }

    private fun onFallbackStartResult(streamType: Int, error: HPNetError) {
        if (error.code.isEmpty()) {
            Logger.error(tag, "startPlay")
            startPlayer(streamType, safeKey, true)
        } else {
            onPlayerError(6, error)
        }
    }

    private fun postPlayFailed(error: Throwable) {
        error.printStackTrace()
        realPlayHandler.obtainMessage(106).sendToTarget()
    }

    private fun postErrorMessage(error: Throwable) {
        error.printStackTrace()
        realPlayHandler.obtainMessage(103, error)
            .sendToTarget()
    }

    /**
     * Never signals an error downstream: it always emits one Int, 0 on success, 400031 when the
     * SDK returns false or throws a non-SDK exception, otherwise the BaseException's code.
     */
    private fun trySetVideoLevel(level: Int): ObservableSource<out Int> {
        var errorCode = 0

        try {
            if (!EzvizAPI.getInstance().setDeviceVideoLevel(
                    mPreviewPlayerParam.devSerial,
                    mPreviewPlayerParam.channelNo,
                    level
                )
            ) {
                errorCode = 400031
            }
        } catch (e: BaseException) {
            e.printStackTrace()
            if (e.errorInfo != null) {
                if (e.message.isNullOrEmpty()) {
                    errorCode = 1
                    Logger.error(
                        this.tag,
                        "setDeviceVideoLevel error, desc=" + e.errorInfo
                    )
                } else {
                    Logger.error(
                        this.tag,
                        "setDeviceVideoLevel error, desc=" + e.message
                    )
                }
            } else {
                Logger.error(
                    this.tag,
                    "setDeviceVideoLevel error, desc=" + e.message
                )
            }

            // An errorCode of 0 falls back to errorInfo's code; e.g. errorCode 0 with errorInfo
            // code 5 emits 5.
            errorCode = e.errorCode
            if (errorCode == 0 && e.errorInfo != null) {
                errorCode = e.errorInfo.errorCode
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.error(this.tag, "setDeviceVideoLevel error, desc=" + e.message)

            errorCode = 400031
        }
        return Observable.just(errorCode)
    }
}
