/*
 * Declares the Retrofit endpoints for getting a stream token, the stream configuration and the
 * stream ability set, and for releasing a stream resource. Each method takes the Authorization
 * header value per call and returns an unexecuted Call. Its body is decoded into a CvgResponse
 * wrapper by the Gson converter that ApiClient installs.
 */
package app.net

import hik.common.os.hpnetsdk.platform.CvgResponse
import hik.common.os.hpnetsdk.platform.bean.AbilitiesBean
import hik.common.os.hpnetsdk.platform.bean.ConfigBean
import hik.common.os.hpnetsdk.platform.bean.OblatixInfoBean
import hik.common.os.hpnetsdk.platform.param.EzInfoParam
import hik.common.os.hpnetsdk.platform.param.ResourceParam
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface StreamApi {

    /**
     * The Content-Type header is fixed by annotation, while the EzInfoParam body is serialized to
     * JSON.
     */
    @Headers("Content-Type:application/json")
    @POST("api/open/sdk/v1/stream/token/get")
    fun getOblatixToken(@Header("Authorization") authorization: String, @Body body: EzInfoParam): Call<CvgResponse<OblatixInfoBean>>

    /**
     * This is a GET with no body, so only the authorization value varies between calls.
     */
    @GET("api/open/sdk/v1/stream/config/get")
    @Headers("Content-Type:application/json")
    fun getStreamConfig(@Header("Authorization") authorization: String): Call<CvgResponse<ConfigBean>>

    /**
     * 流媒体能力集信息获取
     */
    @Headers("Content-Type:application/json")
    @POST("api/open/sdk/v1/stream/ability/get")
    fun getAbilities(@Header("Authorization") authorization: String, @Body body: ResourceParam): Call<CvgResponse<AbilitiesBean>>

    /**
     * 流媒体资源释放
     */
    @Headers("Content-Type:application/json")
    @POST("api/open/sdk/v1/stream/resource/release")
    fun releaseResource(@Header("Authorization") authorization: String, @Body body: ResourceParam): Call<CvgResponse<Unit>>

}
