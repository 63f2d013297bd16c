/*
 * Retrofit endpoint of the legacy open API on the cloud server: a device's capacity, asked with
 * the cloud access token and the device serial as form fields.
 */
package app.net.legacy

import hik.common.os.hpnetsdk.platform.oblatix.OBLATIXDeviceCapacityBean
import hik.common.os.hpnetsdk.platform.oblatix.OblatixResponse
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LegacyStreamApi {
    @FormUrlEncoded
    @POST("api/legacy/device/capacity")
    fun getCapacity(@FieldMap params: Map<String, String>): Call<OblatixResponse<OBLATIXDeviceCapacityBean>>
}
