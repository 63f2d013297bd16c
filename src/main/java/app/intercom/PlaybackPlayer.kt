/*
 * Plays back recorded video from one device channel through the Oblatix SDK and lists the recordings
 * in a time range. Starting waits for lastErrorAsync. Then, under stateLock, it tears down any
 * previous EZPlayer and builds a new one wired to playbackHandler, so SDK messages reach
 * handlePlayerMessage. Pause runs synchronously, while resume and speed changes run on an io
 * thread. All outcomes reach the PlaybackCallback through postMessage or onPlayerError, which post
 * to handler, and the isDestroyed flag set by stopPlayback silences them. searchRecordFile is a
 * blocking, paged query that never touches ezPlayer.
 */
package app.intercom

import android.os.Handler
import android.os.Looper
import android.os.Message

import app.oblatix.log.Logger
import app.oblatix.manager.GlobalManage

import com.videogo.exception.BaseException
import com.videogo.openapi.EZConstants
import com.videogo.openapi.EZPlayer
import com.videogo.openapi.EzvizAPI
import com.videogo.openapi.bean.EZDeviceRecordFile

import hik.common.os.hpnetsdk.HPNetSDK
import hik.common.os.hpnetsdk.callback.PlaybackCallback
import hik.common.os.hpnetsdk.error.CustomError
import hik.common.os.hpnetsdk.error.ErrorManager
import hik.common.os.hpnetsdk.error.ErrorUtil
import hik.common.os.hpnetsdk.error.HPNetError
import hik.common.os.hpnetsdk.error.HPNetSDKException
import hik.common.os.hpnetsdk.player.AbsPlayer
import hik.common.os.hpnetsdk.player.HPNetPlaybackPlayer
import hik.common.os.hpnetsdk.player.SupportItem
import hik.common.os.hpnetsdk.player.param.HPNetPlayerParam
import hik.common.os.hpnetsdk.record.HPNetRecordFile

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

/**
 * 回放播放器，继承自通用播放器
 */
internal class PlaybackPlayer(
    playerParam: HPNetPlayerParam,
    callback: PlaybackCallback
) : AbsPlayer(playerParam, callback), HPNetPlaybackPlayer {
    /**
     * Log tag used by the searchRecordFile error entries.
     */
    private val tag = "PlaybackPlayer"
    /**
     * Typed as PlaybackCallback so notifyMessage and notifyOperateFail can call didReceivedMessage
     * and didOperateFail directly.
     */
    private var mPlaybackCallback: PlaybackCallback = callback
    /**
     * Main-looper handler given to each new EZPlayer in onStartPlaybackResult; postErrorMessage
     * also sends message 103 here, so start failures and SDK messages both go through
     * handlePlayerMessage with both flags false.
     */
    private lateinit var playbackHandler: Handler
    /**
     * A search page holding at least this many files is treated as possibly truncated, which makes
     * searchRecordFile ask again from the latest stop time seen.
     */
    private val pageSize = 10

    /**
     * Built at construction so the handler exists before startPlayback can hand it to an EZPlayer
     * or postErrorMessage can target it.
     */
    init {
        playbackHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                handlePlayerMessage(msg, false, false)
            }
        }
    }

    override fun getCapacitySupport(supportItem: SupportItem): Boolean {
        return checkCapacitySupport(supportItem)
    }

    /**
     * Null whenever no EZPlayer exists, that is before the first successful start and after
     * stopPlayback or a restart tear-down.
     */
    override fun getOSDTime(): Calendar? {
        return ezPlayer?.osdTime
    }

    /**
     * Pauses synchronously on the calling thread; a missing player or a false result is reported
     * as operation type 1.
     */
    override fun pausePlayback() {
        val currentObPlayer = ezPlayer ?: run {
            onPlayerError(1, notStartedError)
            return
        }
        val result = currentObPlayer.pausePlayback()
        if (result) {
            // cancelPendingStop pairs with the scheduleStop call in onResumeResult, and resume
            // arms it again.
            isSuspended = true
            cancelPendingStop()

            // Success is announced as message 203 through postMessage, so the callback runs on
            // handler and is dropped if the player is destroyed first.
            postMessage(
                203
            )
        } else {
            onPlayerError(
                1,
                HPNetError("1", CustomError.ERROR_UNKNOWN, null)
            )
        }
    }

    /**
     * resumePlayback runs on an io thread and its Boolean is observed on the main thread, where
     * onResumeResult or onResumeError reports it as operation type 2.
     */
    override fun resumePlayback() {
        val currentObPlayer = ezPlayer ?: run {
            onPlayerError(2, notStartedError)
            return
        }
        // Disposing the previous subscription first means only the most recent resume request
        // delivers a result.
        resumeDisposable?.dispose()
        resumeDisposable = Observable.create<Boolean>({ emitter ->
            val result = currentObPlayer.resumePlayback()
            emitter.onNext(result)
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onResumeResult, this::onResumeError)
    }

    /**
     * Blocks while it pages through the device's recordings between startTime and endTime, merges
     * repeated segments and returns them sorted by start time.
     */
    override fun searchRecordFile(
        startTime: Calendar,
        endTime: Calendar
    ): MutableList<HPNetRecordFile> {
        // When initEzData fails, the last recorded SDK error is rethrown; if none is recorded, the
        // search goes ahead.
        if (!initEzData()) {
            ErrorManager.getLastError()?.let { error ->
                throw HPNetSDKException(error.code, error.message)
            }
        }

        val totalRecordFiles = arrayListOf<EZDeviceRecordFile>()
        // Cursor for the next page, moved forward to the latest stop time seen so far.
        var startTimeMillis = startTime.timeInMillis
        // One Calendar is reused for every request and reset to the cursor before each call.
        val rightTime = Calendar.getInstance()
        var needRequest = false
        try {
            do {
                rightTime.timeInMillis = startTimeMillis
                val recordFiles = EzvizAPI.getInstance().searchRecordFileFromDevice(
                    playerParam.devSerial,
                    playerParam.channelNo,
                    rightTime, endTime
                )
                // A null answer to the very first request fails the search with prefix 4 and code
                // 400031; a null or empty page after that just ends paging with what was
                // collected.
                if (recordFiles == null && totalRecordFiles.size == 0) {
                    throw HPNetSDKException(
                        ErrorUtil.joinPrefixToCode(
                            "4",
                            400031
                        ), ""
                    )
                }

                if (recordFiles != null && recordFiles.isNotEmpty()) {
                    // The cursor jumps to the latest stopTime in the page; e.g. a page of 10 files
                    // whose last ends at 10:30, with endTime 12:00, makes the next request start
                    // at 10:30.
                    for (ezDeviceRecordFile in recordFiles) {
                        if (ezDeviceRecordFile.stopTime.timeInMillis > startTimeMillis) {
                            startTimeMillis = ezDeviceRecordFile.stopTime.timeInMillis
                        }
                    }
                    // 合并已存在的相同录像片段，只追加新的片段
                    val toBeAddedRecords = arrayListOf<EZDeviceRecordFile>()
                    // A file with the same start millisecond and type as one already collected is
                    // not appended; the stored file's stopTime is extended instead if the new one
                    // ends later, e.g. a stored 10:20–10:30 seen again as 10:20–10:45 becomes
                    // 10:20–10:45.
                    for (ezDeviceRecordFile in recordFiles) {
                        var shouldAdd = true
                        for (collectedRecordFile in totalRecordFiles) {
                            if (ezDeviceRecordFile.startTime.timeInMillis == collectedRecordFile.startTime.timeInMillis && ezDeviceRecordFile.type
                                == collectedRecordFile.type
                            ) {
                                shouldAdd = false
                                if (ezDeviceRecordFile.stopTime.timeInMillis > collectedRecordFile.stopTime.timeInMillis
                                ) {
                                    // This changes the stored record's own Calendar in place, so
                                    // the merged end time is what later goes into HPNetRecordFile.
                                    collectedRecordFile.stopTime.timeInMillis =
                                        ezDeviceRecordFile.stopTime.timeInMillis
                                }

                            }
                        }
                        if (shouldAdd) {
                            toBeAddedRecords.add(ezDeviceRecordFile)
                        }
                    }
                    // New files are gathered separately and added after the scan, so files within
                    // the same page are only compared against earlier pages, never against each
                    // other.
                    totalRecordFiles.addAll(toBeAddedRecords)
                    // Paging continues only while a page was full and the cursor is still before
                    // endTime; e.g. a page of 7 files, or a cursor already at 12:00, ends the
                    // loop.
                    needRequest = recordFiles.size >= pageSize && startTimeMillis < endTime.timeInMillis
                } else {
                    needRequest = false
                }
            } while (needRequest)
        } catch (e: HPNetSDKException) {
            // Caught first so SDK exceptions, including the one thrown inside the loop, propagate
            // unchanged rather than being wrapped by the generic branch below.
            throw e
        } catch (e: BaseException) {
            e.printStackTrace()
            // The log prefers the message and falls back to errorInfo only when the message is
            // null or empty.
            if (e.errorInfo != null) {
                if (e.message.isNullOrEmpty()) {
                    Logger.error(
                        this.tag,
                        "searchRecordFile error, desc=" + e.errorInfo
                    )
                } else {
                    Logger.error(
                        this.tag,
                        "searchRecordFile error, desc=" + e.message
                    )
                }
            } else {
                Logger.error(
                    this.tag, "searchRecordFile error, desc=" + e.message
                )
            }

            // Partial results win over errors: the exception is rethrown only if nothing was
            // collected, otherwise the files gathered so far are returned.
            if (totalRecordFiles.isEmpty()) {
                var errorCode = e.errorCode
                // An errorCode of 0 is replaced by errorInfo's code before it is joined with
                // prefix 4.
                if (errorCode == 0 && e.errorInfo != null) {
                    errorCode = e.errorInfo.errorCode
                }
                throw HPNetSDKException(
                    ErrorUtil.joinPrefixToCode(
                        "4",
                        errorCode
                    ), e.message
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.error(
                this.tag, "searchRecordFile error, desc=" + e.message
            )
            // Any other failure becomes prefix 1 with code 100099, again only when no files were
            // collected.
            if (totalRecordFiles.isEmpty()) {
                throw HPNetSDKException(
                    ErrorUtil.joinPrefixToCode(
                        "1",
                        CustomError.ERROR_UNKNOWN
                    ), e.message
                )
            }
        }

        // Each merged SDK record becomes an HPNetRecordFile carrying its start, stop and type.
        val recordFiles = totalRecordFiles.mapTo(arrayListOf<HPNetRecordFile>()) {
            HPNetRecordFile(
                it.startTime,
                it.stopTime, it.type
            )
        }

        // Sorted ascending by start time with StartTimeComparator; lists of zero or one file are
        // returned as they are.
        if (recordFiles.size > 1) {
            recordFiles.sortWith(StartTimeComparator())
        }

        return recordFiles
    }

    /**
     * Seeks synchronously; without a player it records the last error and returns false instead of
     * raising a callback.
     */
    override fun seekPlayback(seekTime: Calendar): Boolean {
        val currentObPlayer = ezPlayer ?: run {
            setLastError()
            return false
        }
        return currentObPlayer.seekPlayback(seekTime)
    }

    /**
     * There is no observeOn, so onSpeedResult and onSpeedError run on the io thread and reach the
     * callback only through handler posts; failures use operation type 7.
     */
    override fun setPlaybackSpeed(speed: Int) {
        val currentObPlayer = ezPlayer ?: run {
            onPlayerError(7, notStartedError)
            return
        }
        // Disposing the prior subscription drops the result of a superseded speed request.
        speedDisposable?.dispose()
        speedDisposable = Observable.create<Boolean> { observableEmitter ->
            emitPlaybackRate(speed, currentObPlayer, observableEmitter)
        }.subscribeOn(Schedulers.io())
            .subscribe(this::onSpeedResult, this::onSpeedError)


    }

    /**
     * Starts asynchronously: once lastErrorAsync emits, onStartPlaybackResult builds the player,
     * and a stream failure is sent as message 103 to playbackHandler.
     */
    override fun startPlayback(
        startTime: Calendar,
        stopTime: Calendar,
        safeKey: String?
    ) {
        // A recycled player refuses to start and reports operation type 0.
        if (isRecycled) {
            onPlayerError(
                0,
                notStartedError
            )
            return
        }
        // isDestroyed is cleared before the async wait, so a stopPlayback arriving meanwhile sets
        // it again and onStartPlaybackResult returns without building anything.
        GlobalManage.registerLatestPlayer(this)
        isDestroyed = false

        // Only the newest start request may build a player.
        playDisposable?.dispose()
        playDisposable = lastErrorAsync.subscribe({
            onStartPlaybackResult(safeKey, startTime, stopTime, it)
        }, {
            postErrorMessage(it)
        })
    }

    /**
     * isDestroyed is set before tear-down so callbacks already posted but not yet run are dropped
     * by notifyMessage and notifyOperateFail; always returns true.
     */
    override fun stopPlayback(): Boolean {
        isDestroyed = true
        onStateChanged(true)
        return true
    }

    /**
     * Messages are delivered through handler, never on the caller's stack.
     */
    override fun postMessage(message: Int) {
        handler.post {
            notifyMessage(message)
        }
    }

    /**
     * Both notify methods check isDestroyed when the posted runnable runs, not when it was posted.
     */
    private fun notifyOperateFail(type: Int, error: HPNetError) {
        if (isDestroyed) {
            return
        }
        mPlaybackCallback.didOperateFail(this, type, error)
    }

    private fun notifyMessage(messageWhat: Int) {
        if (isDestroyed) {
            return
        }
        mPlaybackCallback.didReceivedMessage(this, messageWhat)
    }

    private fun onSpeedError(throwable: Throwable) {
        throwable.printStackTrace()
        onPlayerError(
            7,
            HPNetError("1", throwable.message ?: "")
        )
    }

    /**
     * isStopped true means the caller does not hold stateLock, so it is taken here; false is used
     * from onStartPlaybackResult, which already holds it.
     */
    override fun onStateChanged(isStopped: Boolean) {
        if (isStopped) {
            stateLock.lock()
        }
        try {
            // The EZPlayer is stopped before it is released and is then cleared, so getOSDTime,
            // seekPlayback and the other operations see no player afterwards.
            releaseResources()
            ezPlayer?.let { currentEzPlayer->
                isPlaying = false
                currentEzPlayer.stopPlayback()
                currentEzPlayer.release()
            }
            ezPlayer = null
        } finally {
            if (isStopped) {
                stateLock.unlock()
            }
        }
    }

    /**
     * Posted like postMessage, so failure callbacks also run on handler and respect isDestroyed.
     */
    override fun onPlayerError(type: Int, error: HPNetError) {
        handler.post {
            notifyOperateFail(type, error)
        }
    }

    /**
     * An empty error code from lastErrorAsync means no error.
     */
    private fun onStartPlaybackResult(
        safeKey: String?,
        startTime: Calendar,
        stopTime: Calendar,
        error: HPNetError
    ) {
        if (error.code.isEmpty()) {
            // The lock covers tear-down and creation together, so onStateChanged(true) from
            // stopPlayback cannot interleave with a half-configured player.
            stateLock.lock()
            // A stop that arrived during the async wait, or before the lock, leaves isDestroyed
            // set, so no player is built.
            if (isDestroyed) {
                stateLock.unlock()
                return
            }
            onStateChanged(false)//关键步骤，停止后再开始实时回放
            try {
                ezPlayer =
                    EzvizAPI.getInstance().createPlayer(playerParam.devSerial, playerParam.channelNo)
                if (ezPlayer != null) {
                    // Surface, playbackHandler, decode mode and the optional verify code are all
                    // set before startPlayback(startTime, stopTime) is issued.
                    ezPlayer!!.setSurfaceHold(playerParam.surfaceView.holder)
                    ezPlayer!!.setHandler(playbackHandler)
                    ezPlayer!!.setHardDecode(HPNetSDK.isHardDecode())
                    safeKey?.let {
                        ezPlayer!!.setPlayVerifyCode(it)
                    }
                    ezPlayer!!.startPlayback(startTime, stopTime)
                }
            } finally {
                stateLock.unlock()
            }
            // A null result from createPlayer is reported as a start failure of type 0.
            if (ezPlayer == null) {
                onPlayerError(0, notStartedError)
            }
        } else {
            onPlayerError(0, error)
        }
    }

    /**
     * Runs on the main thread via observeOn; success re-arms the timed stop with
     * GlobalManage.refreshIntervalMs and posts message 204.
     */
    private fun onResumeResult(result: Boolean) {
        if (result) {
            isSuspended = false
            scheduleStop(GlobalManage.refreshIntervalMs)
            postMessage(
                204
            )
        } else {
            onPlayerError(
                2,
                HPNetError("1", CustomError.ERROR_UNKNOWN, null)
            )
        }
    }

    /**
     * Exceptions from resumePlayback become type 2 with code 100099 and the exception's message,
     * or an empty one.
     */
    private fun onResumeError(throwable: Throwable) {
        throwable.printStackTrace()
        val message = throwable.message
        onPlayerError(
            2,
            HPNetError("1", CustomError.ERROR_UNKNOWN, message ?: "")
        )
    }

    /**
     * Maps the caller's integer to an EZPlaybackRate: 2 to RATE_2, 3 to RATE_2_1, 4 to RATE_4, 5
     * to RATE_4_1, 6 to RATE_8 and 7 to RATE_8_1; anything else, such as 0, 1 or 9, plays at
     * RATE_1.
     */
    private fun emitPlaybackRate(
        rate: Int,
        currentObPlayer: EZPlayer,
        emitter: ObservableEmitter<Boolean>
    ) {
        val value = when (rate) {
            2 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2
            3 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2_1
            4 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4
            5 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4_1
            6 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8
            7 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8_1
            else -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1
        }

        // Emits the SDK's Boolean and completes; an exception thrown by setPlaybackRate inside
        // create reaches onSpeedError.
        emitter.onNext(currentObPlayer.setPlaybackRate(value))
        emitter.onComplete()
    }

    /**
     * Success posts message 205; a false result is reported as type 7 with code 100099.
     */
    private fun onSpeedResult(result: Boolean) {
        if (result) {
            postMessage(
                205
            )
        } else {
            onPlayerError(
                7,
                HPNetError("1", CustomError.ERROR_UNKNOWN, null)
            )
        }
    }

    /**
     * Sends message 103 with the throwable as obj to playbackHandler, which handlePlayerMessage
     * processes on the main looper.
     */
    private fun postErrorMessage(error: Throwable) {
        error.printStackTrace()
        playbackHandler.obtainMessage(103, error)
            .sendToTarget()
    }

    /**
     * Orders record files by start time ascending; compareValues compares the Long millis directly
     * instead of narrowing a difference to Int.
     */
    internal class StartTimeComparator : Comparator<HPNetRecordFile> {
        override fun compare(lhs: HPNetRecordFile, rhs: HPNetRecordFile): Int {
            return compareValues(lhs.startTime.timeInMillis, rhs.startTime.timeInMillis)
        }
    }
}
