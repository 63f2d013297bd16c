/*
 * Stand-in for the video cloud SDK's set-up: the app key, the cloud server and authorisation
 * addresses and the access token that every later cloud call carries.
 */
package com.videogo.openapi;

import android.app.Application;

import com.videogo.openapi.bean.EZAccessToken;
import com.videogo.util.LocalInfo;

public class EZGlobalSDK {
    private static final EZGlobalSDK INSTANCE = new EZGlobalSDK();

    public static void initLib(Application application, String appKey) {
        EzvizAPI.getInstance().appKey = appKey;
    }

    public static EZGlobalSDK getInstance() {
        return INSTANCE;
    }

    public void setServerUrl(String apiUrl, String authUrl) {
        EzvizAPI.getInstance().serverUrl = apiUrl;
        LocalInfo.getInstance().setOAuthServAddr(authUrl);
    }

    public void setAccessToken(String accessToken) {
        EzvizAPI.getInstance().accessToken = new EZAccessToken(accessToken);
    }

    public void releasePlayer(EZPlayer player) {
        if (player != null) player.release();
    }
}
