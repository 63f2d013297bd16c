/*
 * Stand-in for the video stream library's file transform: it turns a raw stream file into the
 * output file, a header line followed by the stream's frames, and reports its progress in percent.
 */
package com.ez.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SystemTransformSim {
    /** start's code when the source can't be read or the output can't be written. */
    public static final int ERROR_FILE = 1;
    private final String srcPath, destPath;
    private final Percent percent = new Percent();

    public static class Percent {
        public volatile int percent;
    }

    private SystemTransformSim(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public static SystemTransformSim create(int type, String srcPath, String destPath) {
        return new SystemTransformSim(srcPath, destPath);
    }

    /** 0 once the transform has run; the key is for encrypted streams, which these aren't. */
    public int start(String secretKey) {
        try (OutputStream out = new FileOutputStream(destPath)) {
            byte[] raw = Files.readAllBytes(new File(srcPath).toPath());
            out.write(("STREAM " + raw.length + "\n").getBytes(StandardCharsets.US_ASCII));
            out.write(raw);
        } catch (IOException e) {
            percent.percent = -1;
            return ERROR_FILE;
        }
        percent.percent = 100;
        return 0;
    }

    public Percent getPercent() {
        return percent;
    }

    public void stop() {
    }

    public void release() {
    }
}
