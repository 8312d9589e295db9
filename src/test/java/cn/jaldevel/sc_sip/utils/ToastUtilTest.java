/*
 * Checks that ToastUtil reuses one Toast, setting its text and duration on each call from a string
 * or a resource id, and shows nothing for empty text.
 */
package cn.jaldevel.sc_sip.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilTest {
    @Test
    public void oneToastShowsEachMessage_emptyTextShowsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        ToastUtil.showToast(context, "first");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("first", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());

        ToastUtil.showToastLong(context, android.R.string.ok);
        // The long message goes through the same Toast object, not a new one.
        assertSame(toast, ShadowToast.getLatestToast());
        assertEquals(context.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());

        ToastUtil.showToast(context, "");
        // Two shown toasts, "first" and the resource text; the empty string added none.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
