/*
 * Integer error codes that the SDK defines itself, all in the 100001 to 100099 range so they do
 * not overlap the numeric codes the SDK passes on from elsewhere. They are used only after
 * ErrorUtil.joinPrefixToCode adds a type prefix. For example, OblatixInfoBean pairs type "1" with
 * ERROR_INVALID_PARAM to get "HPNETSDK1-100018".
 */
package hik.common.os.hpnetsdk.error

/**
 * 自定义错误码
 */
object CustomError {
    const val ERROR_RESP_BODY_ERROR = 100001//返回值非法
    const val ERROR_SADP_NOT_ACTIVE = 100002//设备未激活
    const val ERROR_SADP_HC_NOT_OPEN = 100003//萤石服务未开通
    const val ERROR_SEARCH_DEVICESTATUS_TIMEOUT = 100004//请求萤石设备状态超时
    const val ERROR_REQUEST_TIMEOUT = 100005//请求超时
    const val ERROR_SADP_TIMEOUT = 100006//请求设备状态超时
    const val ERROR_NETWORK_EXCEPTION = 100007//网络异常
    const val ERROR_UNCERTIFIED_ENTERPRISE_INFORMATION =
        100008//未认证企业信息
    const val ERROR_EN_AUTH_FAILED = 100009//企业授权失败
    const val ERROR_SEARCH_DEVICESTATUS_SUSPEND = 100010//服务被停用
    const val ERROR_SADP_CANCEL = 100011//取消设备激活
    const val ERROR_OPERATION_FAILED = 100012// 操作失败
    const val ERROR_LOGIN_ERROR = 100013// 登录错误
    const val ERROR_NO_CHANNELS_ERROR = 100014// 获取通道列表失败
    const val ERROR_PLAYER_NOT_START = 100015// 播放器没启动
    const val ERROR_SDK_UNINIT = 100016// SDK没有初始化或被卸载
    const val ERROR_MAX_DOWNLOAD_TIME = 100017//录像下载时间超出上限
    const val ERROR_INVALID_PARAM = 100018//参数无效
    /**
     * This is the catch-all code. It sits at the top of the range, apart from the sequential codes
     * above it.
     */
    const val ERROR_UNKNOWN = 100099//未知异常
}
