/*
 * Forwards debug and error messages to Android Log only while enabled is set, and prints null
 * messages as null.
 */
package app.oblatix.log

import android.util.Log

object Logger {
    var enabled = false
    @JvmStatic
    fun debug(tag: String?, msg: String?) {
        if (enabled) {
            Log.d(tag, msg?: "null")
        }
    }

    @JvmStatic
    fun error(tag: String?, msg: String?) {
        if (enabled) {
            Log.e(tag, msg?: "null")
        }
    }
}
