/*
 * Drives the SDK as an outside app would, through preview players that HPNetSDK creates,
 * DownloadFileManager and EzIntercom, and collects whatever their callbacks report into shared
 * lists that tests poll with Start.await. Before each test, initSdk makes a fresh temporary
 * directory and must get "ok" from init against the PlayerTestBase platform. After each test,
 * recycle stops and recycles every player that player() made. The preview callback reads dir and
 * freeSpace at the moment it is called, so a test steers where records go, and how much space
 * seems free, by changing those fields.
 */
package mn.inguumel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.RectF;
import android.view.SurfaceView;

import app.intercom.EzIntercom;
import hik.common.os.hpnetsdk.HPNetSDK;
import hik.common.os.hpnetsdk.callback.IntercomCallback;
import hik.common.os.hpnetsdk.callback.PreviewCallback;
import hik.common.os.hpnetsdk.error.ErrorManager;
import hik.common.os.hpnetsdk.error.HPNetError;
import hik.common.os.hpnetsdk.error.HPNetSDKException;
import hik.common.os.hpnetsdk.player.HPNetPreviewPlayer;
import hik.common.os.hpnetsdk.player.IIntercom;
import hik.common.os.hpnetsdk.player.IPlayer;
import hik.common.os.hpnetsdk.player.SupportItem;
import hik.common.os.hpnetsdk.player.download.DownloadFileManager;
import hik.common.os.hpnetsdk.player.download.DownloadFileResultCallback;
import hik.common.os.hpnetsdk.player.param.HPNetIntercomParam;
import hik.common.os.hpnetsdk.player.param.HPNetPlayerParam;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The SDK's calls as another app makes them, through the classes that HPNetSDK creates. */
public class SdkCallsTest extends PlayerTestBase {
    /**
     * Copy-on-write lists, so the test thread can read them while callbacks on other threads add
     * to them; message codes go to messages, while error codes and download outcomes go to
     * results.
     */
    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final List<HPNetPreviewPlayer> players = new ArrayList<>();
    /**
     * Long.MAX_VALUE lets every free-space check pass unless a test lowers it.
     */
    private long freeSpace = Long.MAX_VALUE;
    private File dir;

    private final PreviewCallback callback = new PreviewCallback() {
        // Built from dir on each call, so reassigning dir redirects the next recording.
        @Override public String getRecordFilePath(IPlayer player) { return new File(dir, "record.mp4").getPath(); }
        @Override public long getFreeDiskSpace(IPlayer player) { return freeSpace; }
        @Override public void didOperateFail(IPlayer player, int operation, HPNetError error) { results.add(error.getCode()); }
        @Override public void didReceivedMessage(IPlayer player, int messageCode) { messages.add(messageCode); }
    };

    private final DownloadFileResultCallback download = new DownloadFileResultCallback() {
        @Override public void onSuccess(String saveFilePath) { results.add("saved " + saveFilePath); }
        @Override public void onError(String errorCode) { results.add(errorCode); }
    };

    @Before
    public void initSdk() throws Exception {
        dir = Files.createTempDirectory("sdk").toFile();
        assertEquals("ok", init(platform().url(), platform().platformToken()));
    }

    @After
    public void recycle() {
        for (HPNetPreviewPlayer p : players) {
            p.stopRealPlay();
            p.recycle();
        }
    }

    private HPNetPreviewPlayer player(String serial) {
        // Channel 1, drawn on a SurfaceView made from Robolectric's application.
        HPNetPreviewPlayer p = HPNetSDK.INSTANCE.createPreviewPlayer(new HPNetPlayerParam(serial, 1, new SurfaceView(RuntimeEnvironment.getApplication())), callback);
        players.add(p);
        return p;
    }

    private HPNetPreviewPlayer live() throws Exception {
        HPNetPreviewPlayer p = player("D10000001");
        p.startRealPlay(0, null);
        // Returns only after message code 101 has arrived, so callers start from a running stream.
        assertTrue(Start.await(() -> messages.contains(101)));
        return p;
    }

    @Test
    public void localRecordingKeepsTheStream() throws Exception {
        HPNetPreviewPlayer p = live();
        assertTrue(p.startLocalRecord());
        // Gives frames time to reach the record before it is stopped.
        Thread.sleep(400);
        assertTrue(p.stopLocalRecord());
        String saved = new String(Files.readAllBytes(new File(dir, "record.mp4").toPath()), StandardCharsets.US_ASCII);
        // The saved file holds a "STREAM " header followed by the stream's frames for D10000001
        // channel 1; the temporary .tmp file must be gone.
        assertTrue(saved.startsWith("STREAM "));
        assertTrue(saved.contains("FRAME D10000001/1 "));
        assertFalse(new File(dir, "record.mp4.tmp").exists());
    }

    @Test
    public void localRecordingRefusalsAndWriteFailuresAreReported() throws Exception {
        // A player that was never started refuses to record and sets HPNETSDK1-100015 as the last
        // error.
        assertFalse(player("D10000001").startLocalRecord());
        assertEquals("HPNETSDK1-100015", ErrorManager.INSTANCE.getLastError().getCode());
        HPNetPreviewPlayer p = live();
        // One byte under 128 MiB, 134217727 bytes, is refused with HPNETSDK5-4.
        freeSpace = 128L * 1024 * 1024 - 1;
        assertFalse(p.startLocalRecord());
        assertEquals("HPNETSDK5-4", ErrorManager.INSTANCE.getLastError().getCode());
        freeSpace = Long.MAX_VALUE;
        File folder = dir;
        // The record path now sits under a folder that doesn't exist, which is refused with
        // HPNETSDK5-5.
        dir = new File(folder, "missing");
        assertFalse(p.startLocalRecord());
        assertEquals("HPNETSDK5-5", ErrorManager.INSTANCE.getLastError().getCode());
        // A write that fails once recording runs reaches the callback as a record-write failure.
        dir = folder;
        assertTrue(p.startLocalRecord());
        // Moving the folder away while recording runs makes a later write fail.
        assertTrue(dir.renameTo(new File(dir + "-moved")));
        assertTrue(Start.await(() -> results.contains("5")));
        p.stopLocalRecord();
    }

    @Test
    public void zoomTakesBmpSnapshotsUntilClosed() throws Exception {
        HPNetPreviewPlayer p = live();
        // Zooms into a region of the view; while zoom is on, a capture is a BMP 320 pixels wide
        // (first byte 'B'), and after closing it, a JPEG 640 pixels wide (first byte 0xFF).
        assertTrue(p.electricZoom(new RectF(0, 0, 1080, 608), new RectF(-540, -304, 1620, 912)));
        File bmp = new File(dir, "zoom.bmp"), jpg = new File(dir, "whole.jpg");
        assertTrue(p.capturePicture(bmp.getPath()));
        assertEquals('B', Files.readAllBytes(bmp.toPath())[0]);
        assertEquals(320, ImageIO.read(bmp).getWidth());
        assertTrue(p.closeElectricZoom());
        assertTrue(p.capturePicture(jpg.getPath()));
        assertEquals((byte) 0xFF, Files.readAllBytes(jpg.toPath())[0]);
        assertEquals(640, ImageIO.read(jpg).getWidth());
    }

    @Test
    public void changeStreamTypeRestartsAtThatLevel() throws Exception {
        HPNetPreviewPlayer p = live();
        // Expects message 102, stream type 2, and the platform recording level 2 for D10000001
        // channel 1.
        p.changeStreamType(2);
        assertTrue(Start.await(() -> messages.contains(102)));
        assertEquals(2, p.getStreamType());
        assertEquals(Integer.valueOf(2), platform.level("D10000001", 1));
    }

    @Test
    public void playbackSpeedSupportComesFromTheDeviceCapacity() throws Exception {
        // D10000001 supports the playback speed item and E20000002 doesn't; for G40000004 the
        // query throws HPNETSDK3-20007.
        assertTrue(player("D10000001").getCapacitySupport(SupportItem.PLAYBACK_SPEED));
        assertFalse(player("E20000002").getCapacitySupport(SupportItem.PLAYBACK_SPEED));
        try {
            player("G40000004").getCapacitySupport(SupportItem.PLAYBACK_SPEED);
            fail();
        } catch (HPNetSDKException e) {
            assertEquals("HPNETSDK3-20007", e.getCode());
        }
    }

    /**
     * Downloads a clip starting at 10:00 yesterday, local time; seconds and milliseconds are not
     * cleared and keep the current clock's values.
     */
    private void download(String serial, String key, int seconds, File to) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        Calendar stop = (Calendar) start.clone();
        // The span is added in milliseconds, so 300_000 gives a five-minute clip.
        stop.add(Calendar.MILLISECOND, seconds);
        DownloadFileManager.INSTANCE.startDownloadFile(serial, 1, key, start, stop, to.getPath(), download);
    }

    @Test
    public void downloadWritesAtMostFiveMinutes() throws Exception {
        File file = new File(dir, "clip.mp4");
        download("D10000001", "", 300_000, file);
        assertTrue(Start.await(() -> !results.isEmpty()));
        assertEquals("saved " + file.getPath(), results.get(0));
        // A full five-minute clip is saved as a file of 300 lines.
        assertEquals(300, Files.readAllLines(file.toPath()).size());
        // 300_001 ms is one millisecond over five minutes and fails with "1-100017"; a wrong key
        // for E20000002 fails with "4-400036". The test expects the results in that order.
        download("D10000001", "", 300_001, file);
        download("E20000002", "WRONG1", 60_000, new File(dir, "locked.mp4"));
        assertTrue(Start.await(() -> results.size() == 3));
        assertEquals("1-100017", results.get(1));
        assertEquals("4-400036", results.get(2));
        download("D10000001", "", 300_000, file);
        // Stopping while the download runs reports "4-4000098" and leaves no file at the clip's
        // path, including the one saved earlier.
        DownloadFileManager.INSTANCE.stopDownloadFile();
        assertTrue(Start.await(() -> results.size() == 4));
        assertEquals("4-4000098", results.get(3));
        assertFalse(file.exists());
    }

    @Test
    public void voiceTalkStartsStopsAndEndsWithThePlatformsTime() throws Exception {
        IntercomCallback talk = new IntercomCallback() {
            @Override public void didReceiveError(IIntercom intercom, HPNetError error) { results.add(error.getCode()); }
            @Override public void didReceiveMessage(IIntercom intercom, int msgCode) { messages.add(msgCode); }
        };
        EzIntercom intercom = new EzIntercom(new HPNetIntercomParam("D10000001", 1), talk);
        // Stopped or recycled before the device answers, a talk never starts.
        intercom.startVoiceTalk(true, null);
        intercom.stopVoiceTalk();
        EzIntercom recycled = new EzIntercom(new HPNetIntercomParam("D10000001", 1), talk);
        recycled.startVoiceTalk(true, null);
        recycled.recycle();
        Start.run(1000);
        // Neither the stopped talk nor the recycled one produced a message.
        assertTrue(messages.isEmpty());
        intercom.startVoiceTalk(true, null);
        // Starting gives 302 and stopping gives 303.
        assertTrue(Start.await(() -> messages.contains(302)));
        intercom.stopVoiceTalk();
        assertTrue(Start.await(() -> messages.contains(303)));
        intercom.startVoiceTalk(true, null);
        // The third message comes from the restart, and the platform must be watching the device
        // before idle time is counted.
        assertTrue(Start.await(() -> messages.size() == 3 && !platform.watched("D10000001").isEmpty()));
        Thread.sleep(500);
        // After 301 seconds of idle time the talk still runs; only after 300 more seconds, 601 in
        // all, does message 301 arrive.
        idleFor(Duration.ofSeconds(301));
        assertFalse(messages.contains(301));
        idleFor(Duration.ofSeconds(300));
        assertTrue(Start.await(() -> messages.contains(301)));
        intercom.recycle();
        // No error reached the intercom callback at any point.
        assertTrue(results.isEmpty());
    }
}
