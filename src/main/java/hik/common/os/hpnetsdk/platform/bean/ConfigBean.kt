/*
 * Gson-mapped configuration that holds the refreshInterval and freeStreamDuration values as Longs.
 */
package hik.common.os.hpnetsdk.platform.bean

import com.google.gson.annotations.SerializedName

data class ConfigBean(
    @SerializedName("refreshInterval")
    var refreshInterval: Long,
    @SerializedName("freeStreamDuration")
    var freeStreamDuration: Long
)
