/*
 * Stand-in for the video cloud SDK's local settings: the authorisation server's address.
 */
package com.videogo.util;

public class LocalInfo {
    private static final LocalInfo INSTANCE = new LocalInfo();
    private volatile String oAuthServAddr;

    public static LocalInfo getInstance() {
        return INSTANCE;
    }

    public String getOAuthServAddr() {
        return oAuthServAddr;
    }

    public void setOAuthServAddr(String address) {
        oAuthServAddr = address;
    }
}
