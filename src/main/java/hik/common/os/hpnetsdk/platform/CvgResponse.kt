/*
 * Generic response envelope with an error code, a message and a data payload of type T.
 */
package hik.common.os.hpnetsdk.platform

class CvgResponse<T> {
    //错误码
    var errorCode: String? = ""
    //消息内容
    var message: String? = ""
    //结果数据
    var data: T? = null
}
