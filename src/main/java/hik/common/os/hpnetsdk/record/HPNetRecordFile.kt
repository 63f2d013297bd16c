/*
 * Recording time span with an integer type; all three fields are mutable.
 */
package hik.common.os.hpnetsdk.record

import java.util.Calendar

open class HPNetRecordFile(var startTime: Calendar, var endTime: Calendar, var type: Int)
