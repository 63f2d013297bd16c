/*
 * Starts the player the way its host does, with the stand-ins of stubs/: the platform stand-in,
 * the Capacitor host's part (HikPlayerPlugin.open with a PluginCall, then the Intent it started)
 * and Android under Robolectric, whose main looper it runs while the background work answers. It
 * prints what the screen shows each time that changes.
 *   mvn -q test -Dtest=Start -Dserial=D10000001 [-Dmode=rec] [-Dseconds=10]
 */
package mn.inguumel.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        PlatformServer platform = PlatformServer.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PluginCall call = new PluginCall(new JSObject().put("domain", platform.url()).put("token", platform.platformToken())
                .put("appKey", platform.platformAppKey()).put("serial", System.getProperty("serial", "D10000001"))
                .put("mode", System.getProperty("mode", "live")));
        ActivityController<PlayerActivity> opened = open(host, call);
        System.out.println("open: " + (call.getRejected() != null ? "rejected: " + call.getRejected() : call.getResolved()));
        if (opened == null) return;
        PlayerActivity player = opened.get();
        String shown = "";
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        while (System.currentTimeMillis() < end) {
            run(100);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String now = screen(player) + (dialog != null && dialog.isShowing() ? " || dialog: " + shadowOf(dialog).getTitle() : "");
            if (!now.equals(shown)) System.out.println(shown = now);
        }
        platform.stop();
    }

    /** Calls open as the web layer does, starts the Intent that it started and gives the player its surface. */
    public static ActivityController<PlayerActivity> open(Activity host, PluginCall call) {
        HikPlayerPlugin plugin = new HikPlayerPlugin();
        plugin.load(host);
        plugin.open(call);
        Intent intent = shadowOf(host).getNextStartedActivity();
        if (intent == null) return null;
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(views(player.get(), SurfaceView.class).get(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return player;
    }

    /** Runs the main looper for ms of its clock while background threads answer. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until done holds, for at most forty seconds. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) run(20);
        return done.getAsBoolean();
    }

    /** The texts that the screen shows, in order, joined by " | ". */
    public static String screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView t : views(activity, TextView.class)) {
            if (t.isShown() && t.getText().length() > 0) texts.add(t.getText().toString().replace("\n", " "));
        }
        return String.join(" | ", texts);
    }

    public static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
