/*
 * Stand-in for the native decoder. Each playing stream gets a port with a picture size by stream
 * level. A port decodes a frame every 40 ms and, while pre-recording is on, hands the frame's
 * bytes to the pre-record callback. A snapshot is a real JPEG or BMP of a plain frame the size of
 * the shown region.
 */
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Unlike the real decoder, which decodes the stream data it is fed, this one is fed nothing: a
 * timer makes a text frame every 40 ms for each open port, whatever its stream, and hands that
 * frame to the pre-record callback.
 */
public class Player {
    /** getLastError's codes: no such port, a buffer too small, an encoder failure. */
    public static final int ERROR_PORT = 1, ERROR_BUFFER = 2, ERROR_ENCODE = 3;
    private static final int[][] SIZES = {{640, 360}, {1280, 720}, {1920, 1080}};
    private static final Player INSTANCE = new Player();

    public static class MPInteger {
        public int value;
    }

    public static class MPRect {
        public int left, top, right, bottom;
    }

    private static class Port {
        final String stream;
        final int width, height;
        volatile boolean preRecord;
        volatile PlayerCallBack.PlayerPreRecordCB preRecordCallBack;
        volatile MPRect region;
        long frames;

        Port(String stream, int width, int height) {
            this.stream = stream;
            this.width = width;
            this.height = height;
        }
    }

    private final Map<Integer, Port> ports = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> errors = new ConcurrentHashMap<>();
    private final AtomicInteger nextPort = new AtomicInteger();
    private final ScheduledExecutorService decoder = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "decoder");
        t.setDaemon(true);
        return t;
    });

    private Player() {
        decoder.scheduleAtFixedRate(this::decode, 40, 40, TimeUnit.MILLISECONDS);
    }

    public static Player getInstance() {
        return INSTANCE;
    }

    /** Opens a port for a stream at a level from 0 (smooth) to 2 (HD). */
    public int openPort(String stream, int level) {
        int[] size = SIZES[Math.max(0, Math.min(level, SIZES.length - 1))];
        int port = nextPort.getAndIncrement();
        ports.put(port, new Port(stream, size[0], size[1]));
        return port;
    }

    public void closePort(int port) {
        ports.remove(port);
    }

    private void decode() {
        for (Map.Entry<Integer, Port> e : ports.entrySet()) {
            Port p = e.getValue();
            byte[] frame = String.format("FRAME %s %d %dx%d\n", p.stream, p.frames++, p.width, p.height).getBytes(StandardCharsets.US_ASCII);
            PlayerCallBack.PlayerPreRecordCB cb = p.preRecordCallBack;
            if (p.preRecord && cb != null) cb.onPreRecord(e.getKey(), frame, frame.length);
        }
    }

    private Port port(int port) {
        Port p = ports.get(port);
        if (p == null) errors.put(port, ERROR_PORT);
        return p;
    }

    public int getLastError(int port) {
        Integer error = errors.get(port);
        return error == null ? 0 : error;
    }

    public boolean setPreRecordCallBack(int port, PlayerCallBack.PlayerPreRecordCB callBack) {
        Port p = port(port);
        if (p != null) p.preRecordCallBack = callBack;
        return p != null;
    }

    public boolean setPreRecordFlag(int port, boolean flag) {
        Port p = port(port);
        if (p != null) p.preRecord = flag;
        return p != null;
    }

    public boolean getPictureSize(int port, MPInteger width, MPInteger height) {
        Port p = port(port);
        if (p == null) return false;
        width.value = p.width;
        height.value = p.height;
        return true;
    }

    /** A null rect shows the whole picture again. */
    public boolean setDisplayRegion(int port, int regionNum, MPRect rect, SurfaceHolder holder, int enable) {
        Port p = port(port);
        if (p != null) p.region = rect;
        return p != null;
    }

    public boolean getJPEG(int port, byte[] buffer, int bufferSize, MPInteger size) {
        return picture(port, "jpg", buffer, bufferSize, size);
    }

    /** With a null buffer only the size is given. */
    public boolean getBmpEx(int port, byte[] buffer, int bufferSize, MPInteger size) {
        return picture(port, "bmp", buffer, bufferSize, size);
    }

    private boolean picture(int port, String format, byte[] buffer, int bufferSize, MPInteger size) {
        Port p = port(port);
        if (p == null) return false;
        MPRect r = p.region;
        int w = r == null ? p.width : r.right - r.left, h = r == null ? p.height : r.bottom - r.top;
        // A snapshot here is a solid blue picture the size of the port or its display region, not
        // the current decoded frame that the real decoder captures.
        BufferedImage image = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2F6BFF));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            errors.put(port, ERROR_ENCODE);
            return false;
        }
        size.value = out.size();
        if (buffer == null) return true;
        if (out.size() > bufferSize) {
            errors.put(port, ERROR_BUFFER);
            return false;
        }
        System.arraycopy(out.toByteArray(), 0, buffer, 0, out.size());
        return true;
    }
}
