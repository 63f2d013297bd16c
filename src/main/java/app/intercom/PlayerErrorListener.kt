/*
 * Extends IPlayer with a callback taking an integer code and its HPNetError.
 */
package app.intercom

import hik.common.os.hpnetsdk.error.HPNetError
import hik.common.os.hpnetsdk.player.IPlayer

interface PlayerErrorListener : IPlayer {
    fun onPlayerError(code: Int, error: HPNetError)
}
