/*
 * Gson maps the support_replay_speed and support_quickplay_way JSON keys onto two mutable integer
 * capability fields.
 */
package hik.common.os.hpnetsdk.platform.oblatix

import com.google.gson.annotations.SerializedName

data class OBLATIXDeviceCapacityBean(
    @SerializedName(value = "support_replay_speed")
    var supportReplaySpeed: Int,
    @SerializedName(value = "support_quickplay_way")
    var supportQuickplayWay: Int
)
