/*
 * Callback of a playback player.
 */
package hik.common.os.hpnetsdk.callback

interface PlaybackCallback : PlayCallback
