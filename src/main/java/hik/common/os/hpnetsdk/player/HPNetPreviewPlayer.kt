/*
 * Live-preview contract: start or stop real play for a stream type, and read or switch that type.
 */
package hik.common.os.hpnetsdk.player

interface HPNetPreviewPlayer : IPlayer, ISupport  {
    // 开始播放
    fun startRealPlay(streamType: Int, safeKey: String?)

    // 停止播放
    fun stopRealPlay(): Boolean

    // 当前码流类型
    fun getStreamType(): Int

    // 切换码流类型
    fun changeStreamType(streamType: Int)
}
