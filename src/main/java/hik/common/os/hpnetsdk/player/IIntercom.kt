/*
 * Voice-talk contract: start talking with a device-talk flag and safeKey, stop it, and recycle.
 */
package hik.common.os.hpnetsdk.player

interface IIntercom {
    fun recycle()

    /**
     * @description 开启对讲
     */
    fun startVoiceTalk(isDeviceTalk: Boolean, safeKey: String?)

    fun stopVoiceTalk()
}
