/*
 * Stand-in for the video cloud SDK's cached camera: its stream level (0 smooth, 1 balanced, 2 HD).
 */
package com.videogo.camera;

public class CameraInfo {
    private volatile int videoLevel;

    public int getVideoLevel() {
        return videoLevel;
    }

    public void setVideoLevel(int videoLevel) {
        this.videoLevel = videoLevel;
    }
}
