/*
 * Operations every player offers, each reporting success as a Boolean: local recording, snapshots
 * to a path, sound on and off, electronic zoom and its reset, and recycle.
 */
package hik.common.os.hpnetsdk.player

import android.graphics.RectF

interface IPlayer {
    fun recycle()

    /**
     * @description 开启本地录像
     */
    fun startLocalRecord(): Boolean

    /**
     * @description 停止本地录像
     */
    fun stopLocalRecord(): Boolean

    /**
     * @description 抓图
     * @param filePath 抓图存放路径
     * @return boolean 【true】抓图成功 / 【false】抓图失败
     */
    fun capturePicture(filePath: String): Boolean

    /**
     * @description 打开播放音频
     */
    fun openPlaySound(): Boolean

    /**
     * @description 关闭播放音频
     */
    fun closePlaySound(): Boolean

    /**
     * @description 电子放大
     */
    fun electricZoom(originalRect: RectF, targetRect: RectF): Boolean

    fun closeElectricZoom(): Boolean

}
