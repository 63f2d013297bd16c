/*
 * Stand-in for the video cloud SDK's constants: the playback rates, each with its speed
 * (RATE_X_1 plays at 1/X).
 */
package com.videogo.openapi;

public class EZConstants {
    public enum EZPlaybackRate {
        EZ_PLAYBACK_RATE_1(1f), EZ_PLAYBACK_RATE_2(2f), EZ_PLAYBACK_RATE_2_1(0.5f), EZ_PLAYBACK_RATE_4(4f),
        EZ_PLAYBACK_RATE_4_1(0.25f), EZ_PLAYBACK_RATE_8(8f), EZ_PLAYBACK_RATE_8_1(0.125f);

        final float speed;

        EZPlaybackRate(float speed) {
            this.speed = speed;
        }
    }
}
