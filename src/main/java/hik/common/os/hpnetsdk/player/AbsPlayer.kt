/*
 * Base for the live and playback players built on an EZPlayer. It turns EZ SDK handler messages
 * into callback messages and error reports, and tracks the playing and suspended state. While a
 * session runs, it registers that session as a watched resource in GlobalManage. handlePlayerMessage
 * is the entry point: a start-success code marks the recorder started, sets playing and startTime,
 * arms the auto-stop timer and registers a resource key, while a stop message releases all of
 * these first. Callbacks are posted to the main-looper handler and dropped once destroyed is set.
 * Recording, snapshot, sound and zoom go through recorder, and recycle tears down the player and
 * its GlobalManage entries.
 */
package hik.common.os.hpnetsdk.player

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import app.player.PlaybackController
import app.oblatix.entity.OblatixInitEntity
import app.oblatix.manager.GlobalManage
import app.net.legacy.LegacyStreamApi
import app.net.legacy.LegacyApiClient
import app.net.legacy.UnitResult
import app.intercom.PlayerErrorListener
import app.intercom.PreviewPlayer
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.EZPlayer
import com.videogo.openapi.EzvizAPI
import hik.common.os.hpnetsdk.MessageCode
import hik.common.os.hpnetsdk.Type
import hik.common.os.hpnetsdk.callback.PlayCallback
import hik.common.os.hpnetsdk.error.CustomError
import hik.common.os.hpnetsdk.error.ErrorManager
import hik.common.os.hpnetsdk.error.ErrorUtil
import hik.common.os.hpnetsdk.error.HPNetError
import hik.common.os.hpnetsdk.error.HPNetSDKException
import hik.common.os.hpnetsdk.platform.oblatix.OBLATIXDeviceCapacityBean
import hik.common.os.hpnetsdk.platform.param.Resource
import hik.common.os.hpnetsdk.player.param.HPNetPlayerParam
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock
import org.MediaPlayer.PlayM4.Player
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Subclasses supply onStateChanged. Being a PreviewPlayer or not selects resource type 1 or 2 and
 * the auto-stop message 103 or 206.
 */
abstract class AbsPlayer(playerParam: HPNetPlayerParam, callback: PlayCallback) : PlayerErrorListener {
    var ezPlayer: EZPlayer? = null
        set(value) { field = value }
    var isRecycled = false
    var isPlaying = false
    var isSuspended = false
    /**
     * The auto-stop task currently queued on handler, or null; scheduleStop cancels it before
     * queueing a new one, so at most one is pending.
     */
    var pendingStop: Runnable? = null
    /**
     * Filled by the callback passed to GlobalManage.fetchDeviceInfo in initEzData.
     */
    var initData: OblatixInitEntity? = null
    var playDisposable: Disposable? = null
    var resumeDisposable: Disposable? = null
    var speedDisposable: Disposable? = null

    /**
     * Checked inside the runnables posted by postMessage and onPlayerError; volatile so a write
     * from any thread is seen on the main looper.
     */
    @Volatile
    var isDestroyed = false
    /**
     * Key of the resource registered with GlobalManage, or null when none; change it only through
     * updateResource so the old key is released.
     */
    var resourceKey: String? = null
    var callback: PlayCallback = callback
        set(value) { field = value }
    var playerParam: HPNetPlayerParam = playerParam
        set(value) { field = value }
    /**
     * Bound to the main looper, so callbacks and the auto-stop task run on the UI thread.
     */
    var handler: Handler = PlayerHandler(Looper.getMainLooper())
    var startTime = System.currentTimeMillis()

    /**
     * Deferred so initEzData and the read of ErrorManager.lastError happen at subscription time,
     * on the io scheduler; emits an empty HPNetError when no error is recorded.
     */
    val lastErrorAsync: Observable<HPNetError>
        get() = Observable
            .defer {
                initEzData()
                val error = ErrorManager.getLastError()
                Observable.just(error ?: HPNetError())
            }
            .subscribeOn(Schedulers.io())

    /**
     * Returns false when device info cannot be fetched. For PLAYBACK_SPEED it runs a blocking
     * capacity request, so callers must stay off the main thread. It returns true only when both
     * supportReplaySpeed and supportQuickplayWay equal 1.
     */
    @Throws(HPNetSDKException::class, IOException::class)
    fun checkCapacitySupport(supportItem: SupportItem): Boolean {
        if (!initEzData()) {
            return false
        }
        return when (supportItem) {
            SupportItem.PLAYBACK_SPEED -> {
                val devSerial = playerParam.devSerial
                val params = HashMap<String, String>()
                params["accessToken"] = EzvizAPI.getInstance().ezAccessToken.accessToken
                params["deviceSerial"] = devSerial

                // 首次使用时创建接口实例
                if (LegacyApiClient.api == null) {
                    val retrofit = Retrofit.Builder()
                        .baseUrl(LegacyApiClient.baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .client(LegacyApiClient.client)
                        .build()
                    LegacyApiClient.api = retrofit.create(LegacyStreamApi::class.java)
                }

                var entity: OBLATIXDeviceCapacityBean? = null
                LegacyApiClient.api?.let { api ->
                    try {
                        val response = api.getCapacity(params).execute()
                        // An HTTP failure is reported with prefix "2" and the HTTP status, e.g.
                        // 500 becomes joinPrefixToCode("2", 500).
                        if (!response.isSuccessful) {
                            throw HPNetSDKException(ErrorUtil.joinPrefixToCode("2", response.code()), response.message())
                        }
                        // A null body raises NullPointerException, which the catch below maps to
                        // code 100007.
                        val data = response.body()!!
                        entity = if (OBLATIXDeviceCapacityBean::class.java == Unit::class.java) {
                            UnitResult.unitResult as OBLATIXDeviceCapacityBean
                        } else {
                            // A body code of "404" becomes joinPrefixToCode("3", 404); a null or
                            // non-numeric code becomes prefix "1" with 100001.
                            if (data.code != "200") {
                                val code = data.code
                                if (code != null && TextUtils.isDigitsOnly(code)) {
                                    throw HPNetSDKException(ErrorUtil.joinPrefixToCode("3", code.toInt()), data.msg)
                                }
                                throw HPNetSDKException(ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_RESP_BODY_ERROR), data.msg)
                            }
                            data.data as OBLATIXDeviceCapacityBean
                        }
                    } catch (e: Exception) {
                        // HPNetSDKException from the try block is rethrown as is, so the codes
                        // above are not replaced by the generic mapping below.
                        when (e) {
                            is HPNetSDKException -> throw e
                            is JsonParseException, is JsonIOException -> {
                                throw HPNetSDKException(ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_RESP_BODY_ERROR), e.message, e)
                            }
                            is SocketTimeoutException -> {
                                throw HPNetSDKException(ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_REQUEST_TIMEOUT), e.message, e)
                            }
                            else -> {
                                throw HPNetSDKException(ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_NETWORK_EXCEPTION), e.message, e)
                            }
                        }
                    }
                }

                // entity stays null when the api is null, giving false.
                entity?.let { it.supportReplaySpeed == 1 && it.supportQuickplayWay == 1 } ?: false
            }
        }
    }

    /**
     * Called when a stop message arrives. It shares the instance monitor with initEzData and the
     * start-success block, so it cannot interleave with a start. It unregisters the resource,
     * marks the recorder stopped, disposes the Rx work and cancels auto-stop.
     */
    @Synchronized
    fun releaseResources() {
        updateResource(null)
        recorder.started = false
        playDisposable?.dispose()
        resumeDisposable?.dispose()
        speedDisposable?.dispose()
        cancelPendingStop()
    }

    /**
     * Called with the default true by the auto-stop task and by recycle.
     */
    abstract fun onStateChanged(realStopped: Boolean = true)

    /**
     * Stored as ErrorManager.lastError by setLastError when an operation runs without an ezPlayer.
     */
    val notStartedError = HPNetError("1", CustomError.ERROR_PLAYER_NOT_START, "player is not started yet.")

    /**
     * Requires recorder.started. Failures go through reportError with code 2 for not playing and
     * code 4 for less than 134217728 bytes (128 × 1024 × 1024) free, and code 5 when the file
     * can't be created. A recording already open is stopped first, and the file is the callback's
     * record path plus ".tmp".
     */
    override fun startLocalRecord(): Boolean {
        val player = ezPlayer ?: run {
            setLastError()
            return false
        }
        var result = false
        val controller = recorder
        val port = player.playPort
        val playCallback = callback
        // Same lock as closeElectricZoom, so the started check and the recording fields change
        // together.
        synchronized(controller) {
            if (!controller.started) {
                controller.reportError(2, "5", "[startRecord] no start playing.")
            } else {
                if (controller.recordFile != null) {
                    controller.stopRecord(port)
                }
                // 至少需要 128MB 可用空间
                if (134217728L > playCallback.getFreeDiskSpace(this)) {
                    controller.reportError(4, "5", "[startRecord] Min free space is not enough.")
                } else {
                    try {
                        val file = File(playCallback.getRecordFilePath(this) + ".tmp")
                        controller.recordFile = file
                        if (!file.exists()) {
                            controller.recordFile?.createNewFile()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        controller.reportError(5, "5", "[startRecord] Open file is failed.")
                        controller.recordFile = null
                        return false
                    }
                    // Turns on pre-recording for the render port; recordCallback and recordPlayer
                    // let the controller report back to this player and its callback.
                    controller.guard.setPreRecordFlag(port, true)
                    Player.getInstance().setPreRecordCallBack(port, controller.preRecordCallback)
                    controller.recordCallback = playCallback
                    controller.recordListener = this
                    result = true
                }
            }
        }
        return result
    }

    override fun stopLocalRecord(): Boolean {
        // With no player or port there is nothing to stop, so it reports true.
        return ezPlayer?.playPort?.let { recorder.stopRecord(it) } ?: true
    }

    override fun capturePicture(filePath: String): Boolean {
        // Without a player, the snapshot fails and notStartedError becomes the last error.
        return ezPlayer?.playPort?.let { recorder.snapshot(it, filePath) } ?: run {
            setLastError()
            false
        }
    }

    override fun closePlaySound(): Boolean {
        // Closing sound without a player counts as success, while opening it fails with
        // notStartedError.
        return ezPlayer?.closeSound() ?: true
    }

    override fun openPlaySound(): Boolean {
        return ezPlayer?.openSound() ?: run {
            setLastError()
            false
        }
    }

    override fun electricZoom(originalRect: RectF, targetRect: RectF): Boolean {
        return ezPlayer?.playPort?.let {
            // The zoom is drawn on playerParam.surfaceView at the player's render port.
            recorder.electricZoom(it, playerParam.surfaceView, originalRect, targetRect)
        } ?: run {
            setLastError()
            false
        }
    }

    /**
     * Resets the display region only while the recorder is started; always returns true.
     */
    override fun closeElectricZoom(): Boolean {
        val player = ezPlayer ?: return true
        val controller = recorder
        val port = player.playPort
        val surfaceView = playerParam.surfaceView
        synchronized(controller) {
            if (controller.started) {
                controller.guard.setDisplayRegion(port, 0, null, surfaceView, 1)
                controller.bmpMode = false
            }
        }
        return true
    }

    /**
     * Equal keys, including two nulls, are a no-op. Otherwise the old key is released before the
     * new one is watched, and null only releases.
     */
    fun updateResource(key: String?) {
        if (resourceKey == key) return
        resourceKey?.let {
            // 1：预览，2：回放
            val resourceType = when (this) {
                is PreviewPlayer -> 1
                else -> 2
            }
            GlobalManage.releaseResource(Resource(playerParam.devSerial, playerParam.channelNo.toString(), it, resourceType))
        }
        key?.let {
            GlobalManage.watchResource(Resource(playerParam.devSerial, playerParam.channelNo.toString(), it, if (this is PreviewPlayer) 1 else 2))
        }
        resourceKey = key
    }

    @Synchronized
    fun initEzData(): Boolean {
        // Returns the fetchDeviceInfo result; the lambda stores the device info into initData.
        return GlobalManage.fetchDeviceInfo(playerParam.devSerial) { initData = it }
    }

    fun setLastError() {
        ErrorManager.setLastError(notStartedError)
    }

    val stateLock = ReentrantLock()
    /**
     * recorder.started mirrors whether a stream is running and gates recording, zoom reset and the
     * stop state below.
     */
    internal var recorder = PlaybackController()

    /**
     * The isForPreview and isFallback flags select how msg.what maps to an operate type or message code.
     */
    fun handlePlayerMessage(msg: Message, isForPreview: Boolean, isFallback: Boolean) {
        if (MessageCode.isPlayStopped(msg.what)) {
            // 先清理
            releaseResources()
        }
        // EZ SDK error messages: operate types 0 and 6 mark playback stopped. The error code comes
        // from getErrorCodeOfEzsdk, falling back to msg.what, and msg.obj supplies the text.
        if (ErrorUtil.isErrorMsgOfEzOpenSDK(msg.what)) {
            val operateType = Type.getOperateTypeByMsg(msg.what, isForPreview, isFallback)
            if (operateType == 0 || operateType == 6) {
                isPlaying = false
                recorder.started = false
            }
            if (msg.obj == null) {
                onPlayerError(operateType, HPNetError("4", msg.what, null))
            } else {
                val msgCode = ErrorUtil.getErrorCodeOfEzsdk(msg)
                if (msgCode == null)
                    onPlayerError(operateType, HPNetError("4", msg.what, msg.obj.toString()))
                else
                    onPlayerError(operateType, HPNetError("4", msgCode, msg.obj.toString()))
            }
        } else {
            var code = MessageCode.getEzMsgCode(msg.what, isForPreview)
            // -1 means the message has no mapped code and is ignored.
            if (code == -1) {
                return
            }
            // 开始播放成功
            if (code == 101 || code == 201) {
                // Locked on the instance so the state changes below do not interleave with
                // releaseResources.
                synchronized(this) {
                    recorder.started = true
                    isPlaying = true
                    startTime = System.currentTimeMillis()
                    isSuspended = false
                    scheduleStop(GlobalManage.refreshIntervalMs)
                    // Unique per start: startTime 1000, serial "X", channel 1 gives "1000-X-1-"
                    // followed by this player's hashCode.
                    updateResource("$startTime-${playerParam.devSerial}-${playerParam.channelNo}-${hashCode()}")
                }
                // A start that arrives while isFallback is true keeps the state above but is reported
                // as 102, e.g. 201 becomes 102.
                if (isFallback) {
                    code = 102
                }
            }
            postMessage(code)
        }
    }

    // 延时后自动停止播放并发出通知
    fun scheduleStop(delay: Long) {
        // Cancels first even when it then returns, so a call while not playing or suspended only
        // clears the timer. A negative delay such as -5 runs the task with no delay.
        cancelPendingStop()
        val timeout = if (delay < 0) 0 else delay
        if (!isPlaying) {
            return
        }
        if (isSuspended) {
            return
        }
        val task = Runnable {
            // The task reports 103 for a preview player and 206 for playback, after
            // onStateChanged.
            val code = if (this@AbsPlayer is PreviewPlayer) 103 else 206
            onStateChanged()
            postMessage(code)
        }
        pendingStop = task
        handler.postDelayed(task, timeout)
    }

    fun cancelPendingStop() {
        pendingStop?.let {
            handler.removeCallbacks(it)
            pendingStop = null
        }
    }

    /**
     * A plain Handler subclass with no overrides.
     */
    class PlayerHandler(looper: Looper) : Handler(looper)

    /**
     * Runs onStateChanged, then removes this player's hashCode from playersByDevice under the
     * GlobalManage lock. An emptied device entry is dropped, and polling is cancelled once no
     * players and no sessions remain. It then releases the EZPlayer, deletes the recording files
     * and clears the renderer maps.
     */
    override fun recycle() {
        isRecycled = true
        onStateChanged()
        synchronized(GlobalManage) {
            val key = GlobalManage.buildKey(playerParam.devSerial, playerParam.channelNo.toString())
            var byDevice = GlobalManage.playersByDevice[key]
            byDevice?.remove(hashCode())
            // Re-read after removal so the emptiness check sees the current list.
            byDevice = GlobalManage.playersByDevice[key]
            if (byDevice.isNullOrEmpty()) GlobalManage.playersByDevice.remove(key)
            if (GlobalManage.playersByDevice.isEmpty() && GlobalManage.sessions.isEmpty()) {
                GlobalManage.cancelPoll()
            }
        }
        synchronized(GlobalManage) {
            // Removes the latestPlayers entry for this device and channel whichever player it
            // holds.
            GlobalManage.latestPlayers.remove(GlobalManage.buildKey(playerParam.devSerial, playerParam.channelNo.toString()))
        }
        EZGlobalSDK.getInstance().releasePlayer(ezPlayer)
        val controller = recorder
        controller.recordFile?.delete()
        controller.transFile?.delete()
        val renderer = controller.guard
        renderer.regions.clear()
        renderer.recordFlags.clear()
        renderer.playPorts.clear()
        controller.recordListener = null
    }

    open fun postMessage(messageCode: Int) {
        // destroyed is checked when the runnable runs, so messages queued before destruction are
        // dropped.
        handler.post {
            if (!isDestroyed) {
                callback.didReceivedMessage(this, messageCode)
            }
        }
    }

    override fun onPlayerError(failType: Int, error: HPNetError) {
        // Delivered on the main looper like postMessage and skipped once destroyed is set.
        handler.post {
            if (!isDestroyed) {
                callback.didOperateFail(this, failType, error)
            }
        }
    }
}
