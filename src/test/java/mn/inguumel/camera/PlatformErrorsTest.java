/*
 * Checks the error codes that GlobalManage.fetchDeviceInfo leaves in ErrorManager for each kind of
 * platform failure. It also checks that OblatixInfoBean.convert2Entity refuses credentials it
 * can't decrypt, with code HPNETSDK1-100018 and a message for each case.
 */
package mn.inguumel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.oblatix.manager.GlobalManage;
import hik.common.os.hpnetsdk.error.ErrorManager;
import hik.common.os.hpnetsdk.error.HPNetSDKException;
import hik.common.os.hpnetsdk.platform.bean.OblatixInfoBean;

import org.junit.Test;
import platform.PlatformServer;

/** How the platform's refusals and bad answers reach callers as codes. */
public class PlatformErrorsTest extends PlayerTestBase {
    /**
     * fetchDeviceInfo reports failure as false and leaves the cause as ErrorManager's last error,
     * whose code this returns.
     */
    private static String fetchFails(String serial) {
        assertFalse(GlobalManage.INSTANCE.fetchDeviceInfo(serial, null));
        return ErrorManager.INSTANCE.getLastError().getCode();
    }

    @Test
    public void deviceInfoFailuresKeepTheirCodes() throws Exception {
        // With a good token, an unknown serial gets the platform's own code 20002 unchanged. A
        // refused token gives prefix 2 with HTTP 401, and a server started and at once stopped
        // can't be reached, giving prefix 1 with 100007.
        init(platform().url(), platform().platformToken());
        assertEquals("20002", fetchFails("UNKNOWN1"));
        init(platform().url(), "wrong");
        assertEquals("HPNETSDK2-401", fetchFails("UNKNOWN2"));
        PlatformServer gone = PlatformServer.start();
        gone.stop();
        init(gone.url(), platform().platformToken());
        assertEquals("HPNETSDK1-100007", fetchFails("UNKNOWN3"));
    }

    @Test
    public void credentialsThatDoNotDecryptAreRefused() throws Exception {
        init(platform().url(), platform().platformToken());
        OblatixInfoBean bean = new OblatixInfoBean();
        bean.setAppKey("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        bean.setAccessToken("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        bean.setAreaDomain(platform.url());
        bean.setChallenge("challenge");
        bean.setIterateNum(1000);
        // Both refusals share one code and differ only in message, which the challenge set on the
        // bean decides.
        assertRefused(bean, "accessToken decode failed");
        bean.setChallenge("");
        assertRefused(bean, "bean data exception");
    }

    /**
     * convert2Entity must throw HPNetSDKException; fail() catches a return without one.
     */
    private static void assertRefused(OblatixInfoBean bean, String message) {
        try {
            bean.convert2Entity();
            fail();
        } catch (HPNetSDKException e) {
            assertEquals("HPNETSDK1-100018", e.getCode());
            assertEquals(message, e.getMessage());
        }
    }
}
