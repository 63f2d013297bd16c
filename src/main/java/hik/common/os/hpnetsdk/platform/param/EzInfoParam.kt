/*
 * Wraps a single device serial, which Gson serializes under the deviceSerial key.
 */
package hik.common.os.hpnetsdk.platform.param

import com.google.gson.annotations.SerializedName

class EzInfoParam(@SerializedName("deviceSerial") var deviceSerial: String)
