package mn.inguumel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LiveTest extends PlayerTestBase {
    @Test
    public void playsLiveOnceTheSdkIsReady() throws Exception {
        // open has already waited for the "■" button; the screen must then also carry LIVE and no
        // longer carry "Холбогдож байна".
        PlayerActivity player = open("D10000001", "live", "■");
        String screen = Start.screen(player);
        assertTrue(screen, screen.contains("LIVE"));
        assertFalse(screen, screen.contains("Холбогдож байна"));
    }

    @Test
    public void aRefusedPlatformTokenStopsAtInit() throws Exception {
        PlayerActivity player = open(params("D10000001").put("token", "wrong"));
        shows(player, "SDK эхлүүлж чадсангүй  Код: HPNETSDK2-401");
        assertTrue(Start.screen(player).contains("▶"));
    }

    @Test
    public void stopAndStartAgain() throws Exception {
        PlayerActivity player = open("D10000001", "live", "■");
        click(player, "■");
        shows(player, "▶");
        click(player, "▶");
        // After "▶" the player connects again; the wait ends once "Холбогдож байна" is gone, and
        // "■" must then be back.
        Start.await(() -> !Start.screen(player).contains("Холбогдож байна"));
        assertTrue(Start.screen(player).contains("■"));
    }

    @Test
    public void soundOnAndOff() throws Exception {
        PlayerActivity player = open("D10000001", "live", "■");
        // Each click flips the sound button's label between "🔇" and "🔊", and each flip is checked
        // on the screen.
        click(player, "🔇");
        shows(player, "🔊");
        click(player, "🔊");
        shows(player, "🔇");
    }

    @Test
    public void hdRestartsAtLevelTwo() throws Exception {
        PlayerActivity player = open("D10000001", "live", "■");
        click(player, "SD");
        assertTrue(Start.await(() -> Integer.valueOf(2).equals(platform.level("D10000001", 1))));
        shows(player, "HD");
        Start.await(() -> !Start.screen(player).contains("Холбогдож байна"));
        assertEquals(1920, snapshot(player).getWidth());
    }

    @Test
    public void snapshotIsAJpegInPictures() throws Exception {
        PlayerActivity player = open("D10000001", "live", "■");
        BufferedImage image = snapshot(player);
        assertEquals(640, image.getWidth());
        assertEquals("Зураг хадгалагдлаа (Gallery)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snapshotWithNothingPlayingWritesNothing() throws Exception {
        // With the stream stopped, the snapshot button only toasts and the Pictures folder stays
        // empty; listFiles gives null for a folder never created, counted here as zero.
        PlayerActivity player = open("D10000001", "live", "■");
        click(player, "■");
        click(player, "📷");
        assertEquals("Эхлээд дүрс тоглуулна уу", ShadowToast.getTextOfLatestToast());
        File[] files = player.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(0, files == null ? 0 : files.length);
    }

    /**
     * Runs the looper for a second while the file is written, then expects exactly one .jpg and
     * decodes it with ImageIO for its width. This needs the folder to be empty when the test
     * starts.
     */
    private BufferedImage snapshot(PlayerActivity player) throws Exception {
        click(player, "📷");
        Start.run(1000);
        File[] files = player.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));
        return ImageIO.read(files[0]);
    }

    @Test
    public void anEncryptedDeviceAsksForItsCodeAndKeepsIt() throws Exception {
        // E20000002 answers as an encrypted device. The first dialog asks for the code, "WRONG1"
        // brings a second dialog with the wrong-code title, and "ABCDEF" then plays.
        PlayerActivity player = open(params("E20000002"));
        assertTrue(Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Шифрлэлтийн код", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        answer(dialog, "WRONG1");
        assertTrue(Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Шифрлэлтийн код буруу байна", org.robolectric.Shadows.shadowOf(again).getTitle().toString());
        answer(again, "ABCDEF");
        shows(player, "■");
        Start.await(() -> !Start.screen(player).contains("Холбогдож байна"));
        // The accepted code is kept in the "hikplayer" preferences under "key_" followed by the
        // serial.
        assertEquals("ABCDEF", player.getSharedPreferences("hikplayer", Context.MODE_PRIVATE).getString("key_E20000002", null));
        // Destroys the first activity, so the reopen below starts a fresh one that has only the
        // stored code to go on.
        close();
        PlayerActivity reopened = open(params("E20000002"));
        shows(reopened, "■");
        assertTrue(Start.await(() -> !Start.screen(reopened).contains("Холбогдож байна")));
        // The latest dialog is still the wrong-code one, so the reopened player played without
        // asking again.
        assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancellingTheCodeDialogSaysItIsNeeded() throws Exception {
        PlayerActivity player = open(params("E20000002"));
        assertTrue(Start.screen(player), Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The negative button cancels the code dialog, and the player must then show the
        // code-needed text instead of playing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shows(player, "Шифрлэлтийн код шаардлагатай.");
    }

    /**
     * The dialog's view is the EditText that takes the code, and the positive button submits it.
     */
    private static void answer(AlertDialog dialog, String code) {
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
