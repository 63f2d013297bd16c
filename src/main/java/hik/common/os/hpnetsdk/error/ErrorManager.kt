/*
 * Keeps a last error for each thread. getLastError clears it as it reads it, so each error is
 * returned only once.
 */
package hik.common.os.hpnetsdk.error

/**
 * 错误管理类
 */
object ErrorManager {

    private val mThreadLocal = ThreadLocal<HPNetError>()

    fun getLastError(): HPNetError? {
        val error = mThreadLocal.get()
        mThreadLocal.remove()
        return error
    }

    fun setLastError(error: HPNetError?) = mThreadLocal.set(error)

}
