/*
 * Checks that dealHttpCode gives text for mapped statuses such as 404 and 504, and an empty string
 * for an unmapped one such as 200.
 */
package velvirio.sc_network.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpStatusUtilTest {
    @Test
    public void mappedCodeHasText_otherCodesEmpty() {
        assertEquals("未找到资源", HttpStatusUtil.dealHttpCode(404));
        assertEquals("网关超时", HttpStatusUtil.dealHttpCode(504));
        assertEquals("", HttpStatusUtil.dealHttpCode(200));
    }
}
