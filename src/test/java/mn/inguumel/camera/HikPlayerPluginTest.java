/*
 * Checks what HikPlayerPlugin answers to open and info against a Robolectric host activity. open
 * must resolve and start PlayerActivity with the given parameters plus its defaults. It must
 * instead reject and start nothing when domain, token, appKey or serial is absent or empty.
 */
package mn.inguumel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HikPlayerPluginTest extends PlayerTestBase {
    /**
     * One host per test instance, and every call() loads its plugin into it, so
     * getNextStartedActivity reads only the Intents that this test's opens started.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Loads the plugin into the host before open, as the host app does, and returns the call so
     * the test can read what it resolved or rejected.
     */
    private PluginCall call(HikPlayerPlugin plugin, JSObject data) {
        PluginCall call = new PluginCall(data);
        plugin.load(host);
        plugin.open(call);
        return call;
    }

    @Test
    public void openStartsThePlayerWithDefaults() throws Exception {
        PluginCall call = call(new HikPlayerPlugin(), params("D10000001"));
        assertTrue(call.getResolved().getBoolean("ok"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("D10000001", intent.getStringExtra("serial"));
        assertEquals(platform().platformToken(), intent.getStringExtra("token"));
        // With no channel or mode in the parameters, the Intent carries channel 1, the serial as
        // name, an empty sub and mode "live". The getIntExtra default of 0 makes a missing channel
        // fail the check.
        assertEquals(1, intent.getIntExtra("channel", 0));
        assertEquals("D10000001", intent.getStringExtra("name"));
        assertEquals("", intent.getStringExtra("sub"));
        assertEquals("live", intent.getStringExtra("mode"));
    }

    @Test
    public void openRejectsAMissingOrEmptyParameter() throws Exception {
        // Each required key is dropped once and blanked once, and both calls must reject with the
        // same text.
        for (String key : new String[]{"domain", "token", "appKey", "serial"}) {
            JSObject data = params("D10000001");
            data.remove(key);
            PluginCall missing = call(new HikPlayerPlugin(), data);
            PluginCall empty = call(new HikPlayerPlugin(), params("D10000001").put(key, ""));
            assertEquals("Параметр дутуу байна", missing.getRejected());
            assertEquals("Параметр дутуу байна", empty.getRejected());
            // getNextStartedActivity consumes the Intent it returns, so null here means neither of
            // this round's two calls started an activity.
            assertNull(shadowOf(host).getNextStartedActivity());
        }
    }

    @Test
    public void infoAnswersTheSdk() throws Exception {
        PluginCall call = new PluginCall(new JSObject());
        new HikPlayerPlugin().info(call);
        assertTrue(call.getResolved().getBoolean("ok"));
        assertEquals("HPNetSDK", call.getResolved().getString("sdk"));
    }
}
