/*
 * Checks that a BaseImpl subclass builds mService for its type argument and sends the token saved
 * through saveToken as a header. The header stops after setUseToken(false) and comes back once
 * another instance is constructed.
 */
package velvirio.sc_network.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import velvirio.sc_network.TokenServer;

@RunWith(RobolectricTestRunner.class)
public class BaseImplTest {
    /**
     * The subclass fixes the type argument to TokenServer.Service, which is the type mService has
     * in the test.
     */
    static class EchoImpl extends BaseImpl<TokenServer.Service> {
        EchoImpl(Context context, String url) {
            super(context, url);
        }
    }

    @Test
    public void serviceFromGenericType_sendsSavedToken_untilTurnedOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TokenServer server = new TokenServer();
        try {
            EchoImpl impl = new EchoImpl(context, server.url());
            impl.saveToken("tok-1");
            assertEquals("hit 1", impl.mService.echo().execute().body().string());
            impl.setUseToken(false);
            impl.mService.echo().execute();
            // each construction turns the token back on for every instance
            new EchoImpl(context, server.url());
            impl.mService.echo().execute();
            // The three recorded headers, in order: the token, none (""), then the token again.
            assertEquals(Arrays.asList("tok-1", "", "tok-1"), server.tokens);
        } finally {
            server.stop();
        }
    }
}
