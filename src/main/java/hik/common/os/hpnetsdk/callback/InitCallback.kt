/*
 * Result of HPNetSDK.initWithAreaDomain, called on a background thread.
 */
package hik.common.os.hpnetsdk.callback

import hik.common.os.hpnetsdk.error.HPNetError

interface InitCallback {
    fun onInitSuccess()
    fun onInitFail(error: HPNetError?)
}
