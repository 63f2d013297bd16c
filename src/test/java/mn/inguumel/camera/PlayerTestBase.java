/*
 * Shared base for the player tests. One PlatformServer is started lazily and kept in a static for
 * the whole run. Helpers build open parameters, open PlayerActivity through Start.open as the
 * plugin host would, wait on screen text, click buttons by label and move the main looper clock.
 * An @After tears down the last activity opened.
 */
package mn.inguumel.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import hik.common.os.hpnetsdk.HPNetSDK;
import hik.common.os.hpnetsdk.callback.InitCallback;
import hik.common.os.hpnetsdk.error.HPNetError;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import platform.PlatformServer;

/** Opens the player as the app does, against one platform stand-in for the whole run. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    static PlatformServer platform;
    /**
     * Holds only the last activity opened, and close tears down only that one.
     */
    ActivityController<PlayerActivity> opened;

    static PlatformServer platform() throws IOException {
        if (platform == null) platform = PlatformServer.start();
        return platform;
    }

    /** Initialises the SDK as another app would; "ok", or the code it failed with. */
    static String init(String domain, String token) throws Exception {
        // The init callbacks come on an io thread, so the results go into a thread-safe list.
        // await runs the main looper until one arrives, for at most forty seconds, and the first
        // entry, "ok" or the error code, is returned.
        List<String> done = new CopyOnWriteArrayList<>();
        HPNetSDK.INSTANCE.initWithAreaDomain(RuntimeEnvironment.getApplication(), domain, token, platform().platformAppKey(), new InitCallback() {
            @Override public void onInitSuccess() { done.add("ok"); }
            @Override public void onInitFail(HPNetError error) { done.add(error.getCode()); }
        });
        assertTrue(Start.await(() -> !done.isEmpty()));
        return done.get(0);
    }

    static JSObject params(String serial) throws IOException {
        // Carries no mode, so the plugin's default applies, which HikPlayerPluginTest checks to be
        // "live".
        return new JSObject().put("domain", platform().url()).put("token", platform().platformToken())
                .put("appKey", platform().platformAppKey()).put("serial", serial);
    }

    PlayerActivity open(JSObject params) {
        // Each open uses a new host Activity. Start.open gives null when the plugin started no
        // activity.
        opened = Start.open(Robolectric.buildActivity(Activity.class).setup().get(), new PluginCall(params));
        return opened.get();
    }

    /** Opens serial in mode and waits until it shows expected. */
    PlayerActivity open(String serial, String mode, String expected) throws Exception {
        PlayerActivity player = open(params(serial).put("mode", mode));
        shows(player, expected);
        return player;
    }

    static void shows(Activity player, String expected) throws InterruptedException {
        // On timeout the assertion message is the screen text at that moment.
        assertTrue(Start.screen(player), Start.await(() -> Start.screen(player).contains(expected)));
    }

    static void click(Activity player, String label) {
        for (Button b : Start.views(player, Button.class)) {
            // Matches the whole label and only visible buttons, and the first match wins.
            if (b.isShown() && b.getText().toString().equals(label)) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label + " in " + Start.screen(player));
    }

    /**
     * Moves the main looper's clock without sleeping, so due timers fire at once while background
     * threads get no wall time.
     */
    static void idleFor(Duration d) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(d);
    }

    @After
    public void close() {
        // Pauses, stops and destroys in lifecycle order. A test that calls close itself and opens
        // again has its new activity torn down here too, because open replaces opened.
        if (opened != null) opened.pause().stop().destroy();
    }
}
