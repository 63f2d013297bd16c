/*
 * What a player asks of its owner (where to record and how much room is left) and how it reports
 * message codes and failed operations, always on the main looper.
 */
package hik.common.os.hpnetsdk.callback

import hik.common.os.hpnetsdk.error.HPNetError
import hik.common.os.hpnetsdk.player.IPlayer

interface PlayCallback {
    fun getRecordFilePath(player: IPlayer): String
    fun getFreeDiskSpace(player: IPlayer): Long
    fun didOperateFail(player: IPlayer, operation: Int, error: HPNetError)
    fun didReceivedMessage(player: IPlayer, messageCode: Int)
}
