/*
 * Stand-in for the video cloud SDK's recording download: it asks the cloud server for the span's
 * recording with the secret key, then writes the span's stream to the file, a frame for each
 * recorded second, and reports success or the reason it stopped.
 */
package com.videogo.stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDKListener.EZStreamDownloadCallback;
import com.videogo.openapi.EZOpenSDKListener.EZStreamDownloadError;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Unlike the SDK's download, which saves the device's recorded video, this one writes a text line
 * naming the device, channel and time for each recorded second, pausing MS_PER_SECOND per line.
 */
public class EZDeviceStreamDownload {
    /** How long writing one recorded second takes. */
    private static final long MS_PER_SECOND = 10;
    private final String savePath, serial;
    private final int channel;
    private final EZDeviceRecordFile recordFile;
    private String secretKey;
    private EZStreamDownloadCallback callback;
    private volatile boolean stopped;

    public EZDeviceStreamDownload(String savePath, String serial, int channel, EZDeviceRecordFile recordFile) {
        this.savePath = savePath;
        this.serial = serial;
        this.channel = channel;
        this.recordFile = recordFile;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setStreamDownloadCallback(EZStreamDownloadCallback callback) {
        this.callback = callback;
    }

    public void start() {
        new Thread(() -> {
            EZStreamDownloadError error = null;
            try (OutputStream out = new FileOutputStream(savePath)) {
                JsonObject body = EzvizAPI.device(serial, channel);
                body.addProperty("kind", "download");
                body.addProperty("verifyCode", secretKey);
                body.addProperty("start", recordFile.getStartTime().getTimeInMillis());
                body.addProperty("end", recordFile.getStopTime().getTimeInMillis());
                for (JsonElement e : EzvizAPI.getInstance().request("cloud/device/stream", body).getAsJsonArray("segments")) {
                    for (long t = e.getAsJsonArray().get(0).getAsLong(); t < e.getAsJsonArray().get(1).getAsLong() && !stopped; t += 1000) {
                        out.write(String.format("FRAME %s/%d %d\n", serial, channel, t).getBytes(StandardCharsets.US_ASCII));
                        Thread.sleep(MS_PER_SECOND);
                    }
                }
                if (stopped) error = EZStreamDownloadError.ERROR_EZSTREAM_DOWNLOAD_STOP;
            } catch (BaseException e) {
                error = e.getErrorCode() == 400035 || e.getErrorCode() == 400036
                        ? EZStreamDownloadError.ERROR_EZSTREAM_DOWNLOAD_VERIFYCODE : EZStreamDownloadError.ERROR_EZSTREAM_DOWNLOAD_OTHER;
            } catch (IOException | InterruptedException e) {
                error = EZStreamDownloadError.ERROR_EZSTREAM_DOWNLOAD_OTHER;
            }
            if (error == null) callback.onSuccess(savePath);
            else callback.onError(error);
        }).start();
    }

    public void stop() {
        stopped = true;
    }
}
