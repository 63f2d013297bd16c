/*
 * Carries one device's name, code and address for CASClient native calls.
 */
package com.hc.CASClient;

public class ST_DEV_INFO {

	public String deviceName;
	public String deviceCode;
	public String deviceAddress;
	
}
