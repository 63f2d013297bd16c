/*
 * Gson request body that carries a list of Resource entries under the cameraList key.
 */
package hik.common.os.hpnetsdk.platform.param

import com.google.gson.annotations.SerializedName

class ResourceParam(
    @SerializedName("cameraList")
    var cameraList: List<Resource>
)
