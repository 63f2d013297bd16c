/*
 * Callback through which an intercom reports errors as HPNetError objects and other events as
 * integer message codes.
 */
package hik.common.os.hpnetsdk.callback

import hik.common.os.hpnetsdk.error.HPNetError
import hik.common.os.hpnetsdk.player.IIntercom

interface IntercomCallback {
    fun didReceiveError(intercom: IIntercom, error: HPNetError)
    fun didReceiveMessage(intercom: IIntercom, msgCode: Int)
}
