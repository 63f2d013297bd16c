/*
 * Stand-in for the video cloud SDK's static switches: whether it logs its cloud calls.
 */
package com.videogo.openapi;

public class EZOpenSDK {
    public static void showSDKLog(boolean show) {
        EzvizAPI.getInstance().log = show;
    }
}
