/*
 * Gson-mapped resource record identified by guid alone, so hash-based collections merge entries
 * that share a guid even when their other fields differ.
 */
package hik.common.os.hpnetsdk.platform.param

import com.google.gson.annotations.SerializedName

class Resource(
    @SerializedName("deviceSerial")
    var deviceSerial: String,
    @SerializedName("resourceId")
    var resourceId: String,
    @SerializedName("guid")
    var guid: String,

    @SerializedName("abilityType")
    var abilityType: Int
) {

    // Two resources are the same when their guids match
    override fun equals(other: Any?): Boolean {
        if (other !is Resource) return false
        return guid == other.guid
    }

    /**
     * Hashing only guid keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int {
        return guid.hashCode()
    }
}
