/*
 * Operation types that didOperateFail reports: 0 start, 1 pause, 2 resume, 3 record write,
 * 5 capture, 6 stream change, 7 speed and 999 anything else.
 */
package hik.common.os.hpnetsdk

object Type {
    /**
     * A failed start (103 live, 206 playback) counts as a stream change when it follows one
     * (stopped); 106 is the failure of the stream change itself.
     */
    fun getOperateTypeByMsg(what: Int, realPlay: Boolean, stopped: Boolean): Int = when (what) {
        103, 206 -> if (stopped) 6 else 0
        106 -> 6
        else -> 999
    }
}
