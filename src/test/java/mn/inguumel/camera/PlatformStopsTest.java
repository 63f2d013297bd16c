package mn.inguumel.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;

import hik.common.os.hpnetsdk.HPNetSDK;
import hik.common.os.hpnetsdk.callback.PreviewCallback;
import hik.common.os.hpnetsdk.error.HPNetError;
import hik.common.os.hpnetsdk.player.HPNetPreviewPlayer;
import hik.common.os.hpnetsdk.player.IPlayer;
import hik.common.os.hpnetsdk.player.param.HPNetPlayerParam;

import java.time.Duration;

import org.junit.Test;

public class PlatformStopsTest extends PlayerTestBase {
    /**
     * Gives an empty record path and no free space, and drops every failure and message.
     */
    private static final PreviewCallback QUIET = new PreviewCallback() {
        @Override public String getRecordFilePath(IPlayer player) { return ""; }
        @Override public long getFreeDiskSpace(IPlayer player) { return 0; }
        @Override public void didOperateFail(IPlayer player, int operation, HPNetError error) { }
        @Override public void didReceivedMessage(IPlayer player, int messageCode) { }
    };

    private PlayerActivity watched() throws Exception {
        PlayerActivity player = open("D10000001", "live", "■");
        assertTrue(Start.await(() -> !platform.watched("D10000001").isEmpty()));
        Thread.sleep(500);
        return player;
    }

    /** A second player started on serial's channel 1, as another screen of the app would. */
    private void secondPlayer(PlayerActivity player, String serial, String expected) throws Exception {
        // The second player uses channel 1 and its own SurfaceView on the activity. The finally
        // block stops and recycles it even when the expected text never shows.
        HPNetPreviewPlayer other = HPNetSDK.INSTANCE.createPreviewPlayer(new HPNetPlayerParam(serial, 1, new SurfaceView(player)), QUIET);
        try {
            other.startRealPlay(0, null);
            shows(player, expected);
        } finally {
            other.stopRealPlay();
            other.recycle();
        }
    }

    @Test
    public void freeViewingTimeRunsOut() throws Exception {
        PlayerActivity player = watched();
        // idleFor moves only the main looper's clock. After 301 seconds play must not yet end with
        // 103, and after 300 more (601 in all) it must.
        idleFor(Duration.ofSeconds(301));
        assertFalse(Start.screen(player).contains("(103)"));
        idleFor(Duration.ofSeconds(300));
        shows(player, "Үнэгүй үзэх хугацаа дууслаа (103).");
    }

    @Test
    public void anotherPlayerTakesTheChannel() throws Exception {
        secondPlayer(open("D10000001", "live", "■"), "D10000001", "Энэ сувгийг өөр хүн үзэж байна (105).");
    }

    @Test
    public void newCredentialsReachThePlayingPlayer() throws Exception {
        // A second player on F30000003 must make the first player, already playing D10000001, show
        // its changed-credentials text.
        secondPlayer(open("D10000001", "live", "■"), "F30000003", "Токен өөрчлөгдлөө. Буцаад дахин нээнэ үү.");
    }

    @Test
    public void stoppingReleasesTheResource() throws Exception {
        PlayerActivity player = watched();
        click(player, "■");
        assertTrue(Start.await(() -> platform.watched("D10000001").isEmpty()));
    }
}
