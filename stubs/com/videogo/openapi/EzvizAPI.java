/*
 * Stand-in for the video cloud SDK's API: it keeps what the project set (app key, server URL,
 * access token) and asks the cloud server at that URL, with that token, for a device's facts.
 * Every call is a JSON POST; an answer whose errorCode isn't 0 becomes a BaseException.
 */
package com.videogo.openapi;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZAccessToken;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EzvizAPI {
    /** The code of a cloud call that got no answer. */
    public static final int NETWORK_ERROR = 99999;
    private static final EzvizAPI INSTANCE = new EzvizAPI();
    private final OkHttpClient http = new OkHttpClient();
    volatile String appKey;
    volatile String serverUrl;
    volatile EZAccessToken accessToken;
    volatile boolean log;

    public static EzvizAPI getInstance() {
        return INSTANCE;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public EZAccessToken getEzAccessToken() {
        return accessToken;
    }

    public EZPlayer createPlayer(String deviceSerial, int channelNo) {
        return new EZPlayer(deviceSerial, channelNo);
    }

    public boolean setDeviceVideoLevel(String deviceSerial, int channelNo, int level) throws BaseException {
        JsonObject body = device(deviceSerial, channelNo);
        body.addProperty("level", level);
        request("cloud/device/level", body);
        return true;
    }

    /** One page of the device's recordings that end after startTime and begin before endTime. */
    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int channelNo, Calendar startTime, Calendar endTime) throws BaseException {
        JsonObject body = device(deviceSerial, channelNo);
        body.addProperty("start", startTime.getTimeInMillis());
        body.addProperty("end", endTime.getTimeInMillis());
        List<EZDeviceRecordFile> files = new ArrayList<>();
        for (JsonElement e : request("cloud/device/records", body).getAsJsonArray("records")) {
            JsonObject r = e.getAsJsonObject();
            EZDeviceRecordFile file = new EZDeviceRecordFile();
            file.setStartTime(calendar(r.get("start").getAsLong()));
            file.setStopTime(calendar(r.get("end").getAsLong()));
            file.setType(r.get("type").getAsInt());
            files.add(file);
        }
        return files;
    }

    /** The request body that names a device channel. */
    public static JsonObject device(String deviceSerial, int channelNo) {
        JsonObject body = new JsonObject();
        body.addProperty("deviceSerial", deviceSerial);
        body.addProperty("channelNo", channelNo);
        return body;
    }

    public static Calendar calendar(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    /** Posts body, with the access token, to the cloud server and returns the answer. */
    public JsonObject request(String path, JsonObject body) throws BaseException {
        EZAccessToken token = accessToken;
        body.addProperty("accessToken", token == null ? "" : token.getAccessToken());
        try (Response response = http.newCall(new Request.Builder().url(serverUrl + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build()).execute()) {
            JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
            if (log) Log.d("EzvizAPI", path + " -> " + answer);
            int code = answer.get("errorCode").getAsInt();
            if (code != 0) throw new BaseException(answer.get("message").getAsString(), code);
            return answer;
        } catch (IOException | RuntimeException e) {
            throw new BaseException(String.valueOf(e.getMessage()), NETWORK_ERROR);
        }
    }
}
