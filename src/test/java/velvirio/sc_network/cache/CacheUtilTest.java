/*
 * Checks that a token saved through one CacheUtil is read by a fresh one on the same context, that
 * a later save replaces it, non-ASCII text included, and that clearToken makes getToken return
 * null again.
 */
package velvirio.sc_network.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheUtilTest {
    @Test
    public void tokenOutlivesInstance_replaced_thenCleared() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(new CacheUtil(context).getToken());
        new CacheUtil(context).saveToken("abc");
        new CacheUtil(context).saveToken("令牌");
        assertEquals("令牌", new CacheUtil(context).getToken());
        new CacheUtil(context).clearToken();
        assertNull(new CacheUtil(context).getToken());
    }
}
