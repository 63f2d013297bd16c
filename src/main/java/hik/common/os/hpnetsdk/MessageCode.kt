/*
 * Maps the video SDK's Message.what values to the message codes that callbacks receive: 101 live
 * playing, 201 playback playing, 202 playback finished, 302 talk start (or its failure) and 303
 * talk stopped. Codes such as 103/206, 104/207, 105/208 and 203 to 205 are posted by the players
 * themselves.
 */
package hik.common.os.hpnetsdk

object MessageCode {
    /**
     * Live failure (103), stream change failure (106), playback failure (206) and playback end
     * (211) all leave no stream running.
     */
    fun isPlayStopped(what: Int) = what == 103 || what == 106 || what == 206 || what == 211

    /**
     * -1 for a value that has no code; realPlay selects the live and talk values over playback's.
     */
    fun getEzMsgCode(what: Int, realPlay: Boolean): Int = if (realPlay) {
        when (what) {
            102 -> 101
            113, 114 -> 302
            115 -> 303
            else -> -1
        }
    } else {
        when (what) {
            205 -> 201
            211 -> 202
            else -> -1
        }
    }

    fun isIntercomStarted(what: Int) = what == 113

    /**
     * A failed start (114) ends the talk as a stop (115) does.
     */
    fun isIntercomStopped(what: Int) = what == 114 || what == 115
}
