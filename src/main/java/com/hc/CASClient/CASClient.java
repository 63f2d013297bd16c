/*
 * Gives Java callers one shared object whose native methods fetch a user's devices from a server,
 * steer a device's pan-tilt head, switch a video wall decoder and read the last error code.
 * Server, device and decoder settings travel as the ST_ classes, and device records pass through a
 * caller-supplied List.
 */
package com.hc.CASClient;

import java.util.List;

public class CASClient {

	/**
	 * Public and writable, so any caller may replace or clear the shared object; getInstance
	 * rebuilds it only while it is null.
	 */
	public static CASClient instance = null;

	/**
	 * 获取工具类实例
	 */
	public static CASClient getInstance() {
		// The first call creates the object, and later calls return that same one.
		if (null == instance) {
			instance = new CASClient();
		}
		return instance;
	}

	/**
	 * 获取指定用户下所有设备信息
	 * 
	 * @param stServerinfo
	 *            服务器信息
	 * @param username
	 *            登录用户名
	 * @param password
	 *            登录密码
	 * @param pszOperationName
	 *            操作名称
	 * @param nResponseSize
	 *            每页返回记录数
	 * @param pstDeviceInfo
	 *            设备信息
	 */
	public native boolean getDevOperationCodeEx(ST_SERVER_INFO stServerinfo,
			String username, String password, String pszOperationName[],
			int nResponseSize, List<ST_DEV_INFO> pstDeviceInfo);

	/**
	 * 云台控制
	 * 
	 * @param username
	 *            用户名
	 * @param stServerinfo
	 *            服务器信息
	 * @param pstDeviceInfo
	 *            设备信息
	 * @param pstPtzInfo
	 *            操作信息
	 * @param boStop
	 *            是否停动(true:停止，false：动)
	 */
	public native boolean ptzCtrl(String username, ST_SERVER_INFO stServerinfo,
			ST_DEV_INFO pstDeviceInfo, ST_PTZ_INFO pstPtzInfo, boolean boStop);

	/**
	 * 切换电视墙解码器
	 * 
	 * @param username
	 *            用户名
	 * @param stServerinfo
	 *            服务器信息
	 * @param pstDevInfo
	 *            设备信息
	 * @param pstDisplayInfo
	 *            解码器信息
	 * @param boLoop
	 */
	public native boolean displayCtrl(String username, ST_SERVER_INFO stServerinfo,
			ST_DEV_INFO pstDevInfo, ST_DISPLAY_INFO pstDisplayInfo,
			boolean boLoop);

	/**
	 * 获取最后一次调用发生的错误代码
	 */
	public native int getLastError();

}
