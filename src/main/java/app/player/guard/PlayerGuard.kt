/*
 * Routes the decoder calls that the player's controller makes on a port, and keeps per port what
 * it set (region, pre-record flag, surface) until the player is recycled.
 */
package app.player.guard

import android.view.SurfaceView
import org.MediaPlayer.PlayM4.Player
import org.MediaPlayer.PlayM4.Player.MPRect
import java.util.concurrent.ConcurrentHashMap

internal class PlayerGuard {
    val regions = ConcurrentHashMap<Int, MPRect>()
    val recordFlags = ConcurrentHashMap<Int, Boolean>()
    val playPorts = ConcurrentHashMap<Int, SurfaceView>()

    fun setPreRecordFlag(port: Int, flag: Boolean): Boolean {
        recordFlags[port] = flag
        return Player.getInstance().setPreRecordFlag(port, flag)
    }

    /**
     * A null rect resets the port to the whole picture.
     */
    fun setDisplayRegion(port: Int, regionNum: Int, rect: MPRect?, surfaceView: SurfaceView, enable: Int): Boolean {
        if (rect == null) regions.remove(port) else regions[port] = rect
        playPorts[port] = surfaceView
        return Player.getInstance().setDisplayRegion(port, regionNum, rect, surfaceView.holder, enable)
    }
}
