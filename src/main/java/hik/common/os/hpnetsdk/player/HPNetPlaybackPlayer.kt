/*
 * Contract for the playback player. It searches recorded files in a time range, then starts,
 * pauses, resumes, seeks, changes speed and stops playback. Feature checks come from ISupport.
 */
package hik.common.os.hpnetsdk.player

import hik.common.os.hpnetsdk.error.HPNetSDKException
import hik.common.os.hpnetsdk.record.HPNetRecordFile
import java.util.Calendar

interface HPNetPlaybackPlayer : IPlayer, ISupport {
    // 搜索录像文件
    @Throws(HPNetSDKException::class)
    fun searchRecordFile(startTime: Calendar, endTime: Calendar): List<HPNetRecordFile>

    // 开始播放
    fun startPlayback(startTime: Calendar, stopTime: Calendar, safeKey: String?)

    // 暂停播放
    fun pausePlayback()

    // 恢复播放
    fun resumePlayback()

    // 停止播放
    fun stopPlayback(): Boolean

    // 设置回放的倍速
    fun setPlaybackSpeed(speed: Int)

    // 获取OSD时间
    fun getOSDTime(): Calendar?

    // 设置（回放）播放时间
    fun seekPlayback(seekTime: Calendar): Boolean

}
