/*
 * Stand-in for the platform at `domain` and the video cloud server that it names as areaDomain:
 * a small HTTP server on this machine's loopback, on a port chosen at start, answering from the
 * device catalogue beside this file.
 * - Platform (api/open/sdk/...): checks the Bearer platform token, hands out a device's cloud
 *   credentials encrypted for ConvergenceEncrypt with a fresh challenge, answers the stream
 *   config, tracks watched resources and answers each one's free time left as expireDuration,
 *   and ends released ones. The account is unpaid: free time runs out.
 * - Cloud (cloud/device/... and the legacy capacity path): checks the cloud access token, and
 *   answers a device's stream (with its verify code), recordings, stream level and capacity.
 */
package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {
    /** How many recordings one search answers at most. */
    private static final int PAGE = 10;
    private final JsonObject catalogue;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Watched resources by guid: {serial, first seen in ms}. */
    private final Map<String, Object[]> watched = new ConcurrentHashMap<>();
    private final Set<String> released = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> levels = new ConcurrentHashMap<>();

    private PlatformServer(JsonObject catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static PlatformServer start() throws IOException {
        try (Reader r = new InputStreamReader(PlatformServer.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            return new PlatformServer(JsonParser.parseReader(r).getAsJsonObject());
        }
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public String platformToken() {
        return catalogue.getAsJsonObject("platform").get("token").getAsString();
    }

    public String platformAppKey() {
        return catalogue.getAsJsonObject("platform").get("appKey").getAsString();
    }

    /** The guids of the device's resources that the platform watches now. */
    public Set<String> watched(String serial) {
        Set<String> guids = new HashSet<>();
        watched.forEach((guid, w) -> { if (w[0].equals(serial)) guids.add(guid); });
        return guids;
    }

    /** The stream level last set on a device channel, or null. */
    public Integer level(String serial, int channel) {
        return levels.get(serial + "/" + channel);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JsonObject answer;
        try {
            if (path.startsWith("/api/open/sdk/")) {
                if (!("Bearer " + platformToken()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    answer = platformAnswer("401", "platform token refused", null);
                } else {
                    answer = platform(path, text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject());
                }
            } else if (path.equals("/api/legacy/device/capacity")) {
                answer = capacity(form(text));
            } else if (path.startsWith("/cloud/device/")) {
                answer = cloud(path, JsonParser.parseString(text).getAsJsonObject());
            } else {
                status = 404;
                answer = platformAnswer("404", "no such path", null);
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            status = 500;
            answer = platformAnswer("500", String.valueOf(e), null);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // A connection per call: a kept-alive one that this server closes when idle isn't reused.
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JsonObject platform(String path, JsonObject body) throws GeneralSecurityException {
        JsonObject config = catalogue.getAsJsonObject("config");
        JsonObject data = new JsonObject();
        switch (path) {
            case "/api/open/sdk/v1/stream/token/get": {
                JsonObject device = device(body.get("deviceSerial").getAsString());
                if (device == null) return platformAnswer("20002", "device not found", null);
                JsonObject cloud = catalogue.getAsJsonObject("cloudAccounts").getAsJsonObject(device.get("cloud").getAsString());
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                String challenge = Base64.getEncoder().encodeToString(bytes);
                int iterations = config.get("iterateNum").getAsInt();
                data.addProperty("appKey", encrypt(cloud.get("appKey").getAsString(), challenge, iterations));
                data.addProperty("accessToken", encrypt(cloud.get("accessToken").getAsString(), challenge, iterations));
                data.addProperty("areaDomain", url());
                data.addProperty("authDomain", url() + "auth/");
                data.addProperty("challenge", challenge);
                data.addProperty("iterateNum", iterations);
                return platformAnswer("0", "ok", data);
            }
            case "/api/open/sdk/v1/stream/config/get":
                data.add("refreshInterval", config.get("refreshInterval"));
                data.add("freeStreamDuration", config.get("freeStreamDuration"));
                return platformAnswer("0", "ok", data);
            case "/api/open/sdk/v1/stream/ability/get": {
                long now = System.currentTimeMillis(), free = config.get("freeStreamDuration").getAsLong();
                JsonArray abilities = new JsonArray();
                for (JsonElement e : body.getAsJsonArray("cameraList")) {
                    JsonObject ability = e.getAsJsonObject().deepCopy();
                    String guid = ability.get("guid").getAsString();
                    long since = released.contains(guid) ? 0
                            : (Long) watched.computeIfAbsent(guid, g -> new Object[]{ability.get("deviceSerial").getAsString(), now})[1];
                    ability.addProperty("expireDuration", Math.max(0, free - (now - since) / 1000));
                    abilities.add(ability);
                }
                data.add("streamAbilityList", abilities);
                return platformAnswer("0", "ok", data);
            }
            case "/api/open/sdk/v1/stream/resource/release":
                for (JsonElement e : body.getAsJsonArray("cameraList")) {
                    String guid = e.getAsJsonObject().get("guid").getAsString();
                    released.add(guid);
                    watched.remove(guid);
                }
                return platformAnswer("0", "ok", null);
            default:
                return platformAnswer("404", "no such path", null);
        }
    }

    private JsonObject cloud(String path, JsonObject body) {
        String serial = body.get("deviceSerial").getAsString();
        int channel = body.get("channelNo").getAsInt();
        JsonObject device = device(serial);
        int refused = refusal(device, body.get("accessToken").getAsString());
        if (refused == 0 && (channel < 0 || channel > device.get("channels").getAsInt())) refused = 20002;
        if (refused != 0) return cloudAnswer(refused);
        JsonObject answer = cloudAnswer(0);
        switch (path) {
            case "/cloud/device/level":
                levels.put(serial + "/" + channel, body.get("level").getAsInt());
                return answer;
            case "/cloud/device/records": {
                List<long[]> found = recordings(device, body.get("start").getAsLong(), body.get("end").getAsLong());
                JsonArray records = new JsonArray();
                for (long[] r : found.subList(0, Math.min(PAGE, found.size()))) {
                    JsonObject record = new JsonObject();
                    record.addProperty("start", r[0]);
                    record.addProperty("end", r[1]);
                    record.addProperty("type", r[2]);
                    records.add(record);
                }
                answer.add("records", records);
                return answer;
            }
            case "/cloud/device/stream": {
                String kind = body.get("kind").getAsString();
                JsonElement code = device.get("verifyCode"), given = body.get("verifyCode");
                if (code != null && !kind.equals("talk")) {
                    if (given == null || given.isJsonNull() || given.getAsString().isEmpty()) return cloudAnswer(400035);
                    if (!given.getAsString().equals(code.getAsString())) return cloudAnswer(400036);
                }
                if (!body.has("start")) return answer;
                long start = body.get("start").getAsLong(), end = body.get("end").getAsLong();
                JsonArray segments = new JsonArray();
                long[] last = null;
                for (long[] r : recordings(device, start, end)) {
                    long s = Math.max(r[0], start), e = Math.min(r[1], end);
                    if (last != null && s <= last[1]) {
                        last[1] = Math.max(last[1], e);
                        continue;
                    }
                    if (last != null) segments.add(span(last));
                    last = new long[]{s, e};
                }
                if (last == null) return cloudAnswer(400001);
                segments.add(span(last));
                answer.add("segments", segments);
                return answer;
            }
            default:
                return cloudAnswer(404);
        }
    }

    private JsonObject capacity(Map<String, String> form) {
        JsonObject device = device(form.get("deviceSerial"));
        int refused = refusal(device, form.get("accessToken"));
        JsonObject answer = new JsonObject();
        answer.addProperty("code", refused == 0 ? "200" : String.valueOf(refused));
        answer.addProperty("msg", refused == 0 ? "ok" : message(refused));
        if (refused == 0) answer.add("data", device.get("capacity"));
        return answer;
    }

    /** 0, or why the cloud refuses this device to this access token. */
    private int refusal(JsonObject device, String accessToken) {
        if (device == null) return 20002;
        JsonObject cloud = catalogue.getAsJsonObject("cloudAccounts").getAsJsonObject(device.get("cloud").getAsString());
        if (!cloud.get("accessToken").getAsString().equals(accessToken)) return 10002;
        return device.get("online").getAsBoolean() ? 0 : 20007;
    }

    /**
     * The device's recordings {start, end, type} that end after start and begin before end, by
     * start. The catalogue gives them as times of day, recorded every day until now.
     */
    private List<long[]> recordings(JsonObject device, long start, long end) {
        List<long[]> found = new ArrayList<>();
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(start);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (; day.getTimeInMillis() < Math.min(end, now); day.add(Calendar.DATE, 1)) {
            for (JsonElement e : device.getAsJsonArray("recordings")) {
                JsonArray r = e.getAsJsonArray();
                long s = day.getTimeInMillis() + seconds(r.get(0).getAsString()) * 1000L;
                long t = Math.min(now, day.getTimeInMillis() + seconds(r.get(1).getAsString()) * 1000L);
                if (s < t && t > start && s < end) found.add(new long[]{s, t, r.get(2).getAsLong()});
            }
        }
        found.sort((a, b) -> Long.compare(a[0], b[0]));
        return found;
    }

    private static long seconds(String hms) {
        String[] p = hms.split(":");
        return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]);
    }

    private static JsonArray span(long[] s) {
        JsonArray span = new JsonArray();
        span.add(s[0]);
        span.add(s[1]);
        return span;
    }

    private JsonObject device(String serial) {
        for (JsonElement e : catalogue.getAsJsonArray("devices")) {
            if (e.getAsJsonObject().get("serial").getAsString().equals(serial)) return e.getAsJsonObject();
        }
        return null;
    }

    private String encrypt(String text, String challenge, int iterations) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(platformToken().toCharArray(), (platformAppKey() + challenge).getBytes(StandardCharsets.UTF_8), iterations, 256);
        SecretKeySpec key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static JsonObject platformAnswer(String code, String message, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", code);
        answer.addProperty("message", message);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject cloudAnswer(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", code);
        answer.addProperty("message", message(code));
        return answer;
    }

    private static String message(int code) {
        switch (code) {
            case 0: return "ok";
            case 10002: return "access token refused";
            case 20002: return "device not found";
            case 20007: return "device offline";
            case 400001: return "no recording in this span";
            case 400035: return "verify code needed";
            case 400036: return "verify code wrong";
            default: return "no such path";
        }
    }
}
