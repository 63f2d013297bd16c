/*
 * Reports whether the device supports the feature named by a SupportItem; the query may throw
 * HPNetSDKException or IOException.
 */
package hik.common.os.hpnetsdk.player

import hik.common.os.hpnetsdk.error.HPNetSDKException
import java.io.IOException

interface ISupport {
    @Throws(HPNetSDKException::class, IOException::class)
    fun getCapacitySupport(supportItem: SupportItem): Boolean
}
