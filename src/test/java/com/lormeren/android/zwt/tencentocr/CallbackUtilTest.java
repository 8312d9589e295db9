/*
 * Checks that CallbackUtil.test logs the static isSuccess flag as text under the tag shown,
 * reading the newest entry for that tag; the flag is reset after each test because it is static
 * and outlives the test.
 */
package com.lormeren.android.zwt.tencentocr;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallbackUtilTest {
    @After
    public void resetFlag() {
        CallbackUtil.isSuccess = false;
    }

    @Test
    public void testLogsTheSharedFlag() {
        CallbackUtil.isSuccess = true;
        CallbackUtil.test(null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("---------------->>>");
        assertEquals("true", logs.get(logs.size() - 1).msg);
    }
}
