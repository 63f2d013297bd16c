/*
 * Exposes a Capacitor plugin to the web layer. open checks the camera connection parameters from
 * the JavaScript call, copies them as extras onto an Intent and launches PlayerActivity. info
 * reports a fixed SDK label.
 */
package mn.inguumel.camera;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "HikPlayer")
public class HikPlayerPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        String domain = call.getString("domain", "");
        String token = call.getString("token", "");
        String appKey = call.getString("appKey", "");
        String serial = call.getString("serial", "");
        Integer channel = call.getInt("channel", 1);

        // If any of the four required strings is missing or empty, the call is rejected before any
        // activity starts; channel is not checked and defaults to 1.
        if (domain.isEmpty() || token.isEmpty() || appKey.isEmpty() || serial.isEmpty()) {
            call.reject("Параметр дутуу байна");
            return;
        }

        Intent i = new Intent(getContext(), PlayerActivity.class);
        i.putExtra("domain", domain);
        i.putExtra("token", token);
        i.putExtra("appKey", appKey);
        i.putExtra("serial", serial);
        i.putExtra("channel", channel == null ? 1 : channel);
        // When the call gives no name, the serial is used in its place.
        i.putExtra("name", call.getString("name", serial));
        i.putExtra("sub", call.getString("sub", ""));
        i.putExtra("mode", call.getString("mode", "live"));

        getActivity().startActivity(i);

        JSObject ret = new JSObject();
        ret.put("ok", true);
        // The call resolves as soon as startActivity returns, not when playback begins or ends, so
        // ok only means the launch was requested.
        call.resolve(ret);
    }

    @PluginMethod
    public void info(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("sdk", "HPNetSDK");
        call.resolve(ret);
    }
}
