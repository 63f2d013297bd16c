/*
 * Stand-in for the video cloud SDK's player. Live, playback and talk are asked of the cloud server
 * on a thread of their own, and the outcome is sent to the Handler given: a failure carries an
 * ErrorInfo as Message.obj. A playing stream gets a decoder port whose picture size follows the
 * camera's stream level. Playback runs through the recordings that the server answers for the
 * span: its clock moves with Android's uptime clock at the set rate, stands still while paused,
 * jumps on a seek and ends with MSG_PLAYBACK_FINISHED.
 */
package com.videogo.openapi;

import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.videogo.camera.CameraManager;
import com.videogo.exception.BaseException;

import org.MediaPlayer.PlayM4.Player;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EZPlayer {
    public static final int MSG_LIVE_PLAYING = 102;
    public static final int MSG_LIVE_FAILED = 103;
    public static final int MSG_TALK_STARTED = 113;
    public static final int MSG_TALK_FAILED = 114;
    public static final int MSG_TALK_STOPPED = 115;
    public static final int MSG_PLAYBACK_PLAYING = 205;
    public static final int MSG_PLAYBACK_FAILED = 206;
    public static final int MSG_PLAYBACK_FINISHED = 211;

    private final String serial;
    private final int channel;
    private Handler handler;
    private String verifyCode;
    /** Grows on every start and stop, so an answer that comes after them is dropped. */
    private int session;
    private int port = -1;
    private boolean talking;
    /** The playback's recorded spans [start, end] in ms, its clock's position and rate. */
    private List<long[]> segments;
    private long position;
    private long anchor;
    private float rate = 1f;
    private boolean paused;

    EZPlayer(String serial, int channel) {
        this.serial = serial;
        this.channel = channel;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
    }

    public void setHardDecode(boolean hardDecode) {
    }

    public void setPlayVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public synchronized int getPlayPort() {
        return port;
    }

    public void startRealPlay() {
        start("live", null, null, MSG_LIVE_PLAYING, MSG_LIVE_FAILED);
    }

    public void startPlayback(Calendar startTime, Calendar stopTime) {
        start("playback", startTime, stopTime, MSG_PLAYBACK_PLAYING, MSG_PLAYBACK_FAILED);
    }

    public void startVoiceTalk(boolean isDeviceTalk) {
        start("talk", null, null, MSG_TALK_STARTED, MSG_TALK_FAILED);
    }

    public void stopRealPlay() {
        stop();
    }

    public void stopPlayback() {
        stop();
    }

    public void release() {
        stop();
    }

    public void stopVoiceTalk() {
        boolean wasTalking;
        synchronized (this) {
            wasTalking = talking;
            stop();
        }
        if (wasTalking) handler.obtainMessage(MSG_TALK_STOPPED).sendToTarget();
    }

    private void start(String kind, Calendar from, Calendar to, int success, int failure) {
        final int mine;
        synchronized (this) {
            stop();
            mine = session;
        }
        new Thread(() -> {
            Object failed = null;
            try {
                JsonObject body = EzvizAPI.device(serial, channel);
                body.addProperty("kind", kind);
                body.addProperty("verifyCode", verifyCode);
                if (from != null) {
                    body.addProperty("start", from.getTimeInMillis());
                    body.addProperty("end", to.getTimeInMillis());
                }
                JsonObject answer = EzvizAPI.getInstance().request("cloud/device/stream", body);
                synchronized (this) {
                    if (mine != session) return;
                    if (kind.equals("talk")) {
                        talking = true;
                    } else {
                        port = Player.getInstance().openPort(serial + "/" + channel,
                                CameraManager.getInstance().getAddedCamera(serial, channel).getVideoLevel());
                    }
                    if (from != null) {
                        segments = new ArrayList<>();
                        for (JsonElement e : answer.getAsJsonArray("segments")) {
                            segments.add(new long[]{e.getAsJsonArray().get(0).getAsLong(), e.getAsJsonArray().get(1).getAsLong()});
                        }
                        position = segments.get(0)[0];
                        anchor = SystemClock.uptimeMillis();
                        scheduleFinish();
                    }
                }
            } catch (BaseException e) {
                synchronized (this) {
                    if (mine != session) return;
                }
                failed = e.getErrorInfo();
            }
            handler.obtainMessage(failed == null ? success : failure, failed).sendToTarget();
        }).start();
    }

    private synchronized void stop() {
        session++;
        if (port >= 0) Player.getInstance().closePort(port);
        port = -1;
        talking = false;
        segments = null;
        paused = false;
        rate = 1f;
        if (handler != null) handler.removeMessages(MSG_PLAYBACK_FINISHED);
    }

    public synchronized boolean openSound() {
        return port >= 0;
    }

    public synchronized boolean closeSound() {
        return port >= 0;
    }

    public synchronized Calendar getOSDTime() {
        return segments == null ? null : EzvizAPI.calendar(now());
    }

    public synchronized boolean pausePlayback() {
        if (segments == null || paused) return false;
        position = now();
        paused = true;
        handler.removeMessages(MSG_PLAYBACK_FINISHED);
        return true;
    }

    public synchronized boolean resumePlayback() {
        if (segments == null || !paused) return false;
        paused = false;
        anchor = SystemClock.uptimeMillis();
        scheduleFinish();
        return true;
    }

    /** Refused outside the spans being played; a time between two recordings plays the next. */
    public synchronized boolean seekPlayback(Calendar time) {
        long t = time.getTimeInMillis();
        if (segments == null || t < segments.get(0)[0] || t >= segments.get(segments.size() - 1)[1]) return false;
        position = advance(t, 0);
        anchor = SystemClock.uptimeMillis();
        scheduleFinish();
        return true;
    }

    public synchronized boolean setPlaybackRate(EZConstants.EZPlaybackRate playbackRate) {
        if (segments == null) return false;
        position = now();
        anchor = SystemClock.uptimeMillis();
        rate = playbackRate.speed;
        scheduleFinish();
        return true;
    }

    /** The recorded time reached now. */
    private long now() {
        return paused ? position : advance(position, (long) ((SystemClock.uptimeMillis() - anchor) * rate));
    }

    /** The recorded time reached after playing ms from t, skipping the gaps between spans. */
    private long advance(long t, long ms) {
        for (long[] s : segments) {
            if (t >= s[1]) continue;
            t = Math.max(t, s[0]);
            if (t + ms <= s[1]) return t + ms;
            ms -= s[1] - t;
            t = s[1];
        }
        return t;
    }

    private void scheduleFinish() {
        long left = 0;
        for (long[] s : segments) left += Math.max(0, s[1] - Math.max(position, s[0]));
        handler.removeMessages(MSG_PLAYBACK_FINISHED);
        if (!paused) handler.sendEmptyMessageDelayed(MSG_PLAYBACK_FINISHED, (long) Math.ceil(left / rate));
    }
}
