/*
 * Features that ISupport can query; only playback speed is defined.
 */
package hik.common.os.hpnetsdk.player

enum class SupportItem {
    PLAYBACK_SPEED
}
