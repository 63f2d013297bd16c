/*
 * Device, channel and target surface for playback; videoLevel starts at -1.
 */
package hik.common.os.hpnetsdk.player.param

import android.view.SurfaceView

open class HPNetPlayerParam(var devSerial: String, var channelNo: Int, var surfaceView: SurfaceView) {
    var videoLevel = -1
}
