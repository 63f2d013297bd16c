/*
 * Gson-mapped list of stream abilities. Each entry names a device serial, a resource id, a guid,
 * an ability type and an expiry duration. The list itself may be null when the response has no
 * "streamAbilityList".
 */
package hik.common.os.hpnetsdk.platform.bean

import com.google.gson.annotations.SerializedName

data class AbilitiesBean(
    @SerializedName("streamAbilityList")
    var streamAbilityList: ArrayList<StreamAbility>?
) {

    data class StreamAbility(
        @SerializedName("deviceSerial")
        var deviceSerial: String,
        @SerializedName("resourceId")
        var resourceId: String,
        @SerializedName("guid")
        var guid: String,
        @SerializedName("abilityType")
        var abilityType: Int,
        @SerializedName("expireDuration")
        var expireDuration: Long
    ) {
        override fun equals(other: Any?): Boolean {
            if (other !is StreamAbility) return false
            // The fields that hashCode combines, so equal entries hash alike.
            return guid == other.guid && deviceSerial == other.deviceSerial &&
                resourceId == other.resourceId && abilityType == other.abilityType
        }

        /**
         * Combines the fields with the usual multiply-by-31 pattern. For example, the step for
         * abilityType gives 31 * result + abilityType. expireDuration is not included.
         */
        override fun hashCode(): Int {
            var result = deviceSerial.hashCode()
            result = 31 * result + resourceId.hashCode()
            result = 31 * result + guid.hashCode()
            result = 31 * result + abilityType
            return result
        }
    }
}
