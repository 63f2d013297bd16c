/*
 * Stand-in for the video cloud SDK's camera cache: one CameraInfo per device channel, added on
 * first use. A player takes its picture's stream level from it.
 */
package com.videogo.camera;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CameraManager {
    private static final CameraManager INSTANCE = new CameraManager();
    private final Map<String, CameraInfo> cameras = new ConcurrentHashMap<>();

    public static CameraManager getInstance() {
        return INSTANCE;
    }

    public CameraInfo getAddedCamera(String deviceSerial, int channelNo) {
        return cameras.computeIfAbsent(deviceSerial + "/" + channelNo, k -> new CameraInfo());
    }
}
