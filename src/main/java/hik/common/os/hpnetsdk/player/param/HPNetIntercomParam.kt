/*
 * Device serial and channel for intercom; the channel defaults to zero.
 */
package hik.common.os.hpnetsdk.player.param

open class HPNetIntercomParam(var devSerial: String, var channelNo: Int = 0)
