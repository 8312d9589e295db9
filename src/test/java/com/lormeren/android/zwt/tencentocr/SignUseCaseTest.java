/*
 * Runs SignUseCase against a local HTTP backend and reads the message it posts to an AppHandler.
 * The sign URL is written to the SIP shared preferences, pointing at a free local port. The result
 * arrives through the main looper, so awaitResult keeps idling that looper until the handler
 * callback has copied a message or ten seconds pass. A success carries the mode in its data and a
 * 40-character upper-case hex sign. A refusal carries -100 and a reason text, while an unreachable
 * server gives an error code other than -100.
 */
package com.lormeren.android.zwt.tencentocr;

import static com.lormeren.android.zwt.AppTestBase.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import cn.jaldevel.sc_sip.SipConfigurationEntry;
import stubs.backend.HttpBackend;

@RunWith(RobolectricTestRunner.class)
public class SignUseCaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpBackend backend;
    private Message result;
    private final AppHandler handler = new AppHandler(context, new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message.obtain(msg) takes a copy, because the looper recycles the original after
            // handleMessage returns.
            result = Message.obtain(msg);
            return true;
        }
    });

    @Before
    public void startBackend() throws Exception {
        int port = freePort();
        // A fresh backend on a free port for each test, stopped in stopBackend.
        backend = HttpBackend.start(port, null);
        pointSignUrlAt(port);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void signFromServerReachesHandlerWithMode() throws Exception {
        new SignUseCase(handler).execute("face", "app1", "user1", "nonce1");
        Message msg = awaitResult();
        assertEquals(AppHandler.MSG_SIGN_SUCCESS, msg.what);
        assertEquals("face", msg.getData().getString(AppHandler.KEY_MODE));
        assertTrue(String.valueOf(msg.obj).matches("[0-9A-F]{40}"));
    }

    @Test
    public void refusedOrUnreachable_giveSignError() throws Exception {
        // An empty userId yields a sign error carrying -100 and the reason text.
        new SignUseCase(handler).execute("face", "app1", "", "nonce1");
        Message refused = awaitResult();
        assertEquals(AppHandler.MSG_SIGN_ERROR, refused.what);
        assertEquals(-100, refused.arg1);
        assertEquals("missing userId", refused.obj);

        // result must be cleared, or awaitResult would return the first message at once.
        result = null;
        // A newly found free port with no server behind it makes the request fail to connect.
        pointSignUrlAt(freePort());
        new SignUseCase(handler).execute("face", "app1", "user1", "nonce1");
        Message unreachable = awaitResult();
        assertEquals(AppHandler.MSG_SIGN_ERROR, unreachable.what);
        assertNotEquals(-100, unreachable.arg1);
    }

    private void pointSignUrlAt(int port) {
        // commit writes synchronously, so the next execute already reads the new URL.
        context.getSharedPreferences(SipConfigurationEntry.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(SignUseCase.SIGN_URL, "http://127.0.0.1:" + port
                        + "/lfzwt_app_api/oapi/v1/txrlhs/sign?appId=APPID&nonceStr=NONCESTR&userId=USERID")
                .commit();
    }

    private Message awaitResult() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // The sleep lets the background request progress; idling the main looper then runs any
        // message the use case has posted to the handler.
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no sign result", result);
        return result;
    }
}
