/*
 * Callback of a live player.
 */
package hik.common.os.hpnetsdk.callback

interface PreviewCallback : PlayCallback
