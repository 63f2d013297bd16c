/*
 * Generic reply envelope with a string code, a message and a nullable payload of type T.
 */
package hik.common.os.hpnetsdk.platform.oblatix

class OblatixResponse<T> {
    var code = ""
    var data:T? = null
    var msg = ""
}
