/*
 * Robolectric tests of the shared RequestApi singleton against local HTTP servers. One test
 * initializes it with a map of keys to base URLs and checks that create(key, ...) sends each call
 * to its own server. Another checks that the saved token goes out as a header only while
 * setUseToken is true. The last removes the active network and expects a GET to be answered from
 * the cache. Since the instance is shared across tests, each test calls init again.
 */
package velvirio.sc_network;

import static com.lormeren.android.zwt.AppTestBase.freePort;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import stubs.backend.HttpBackend;

@RunWith(RobolectricTestRunner.class)
public class RequestApiTest {
    /**
     * Retrofit service whose query parameters HttpBackend records as one string per request.
     */
    interface CallbackService {
        @GET("call_api/sipCallback")
        Call<ResponseBody> callback(@Query("sessionid") String sessionid, @Query("tel") String tel,
                                    @Query("result") String result);
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final RequestApi api = RequestApi.getInstance();

    @Test
    public void severalBaseUrls_eachKeyReachesItsOwnServer() throws Exception {
        // Two backends on separate free ports let the test tell which server each key reached.
        int portA = freePort();
        int portB = freePort();
        HttpBackend a = HttpBackend.start(portA, null);
        HttpBackend b = HttpBackend.start(portB, null);
        try {
            HashMap<String, String> hosts = new HashMap<>();
            hosts.put("a", "http://127.0.0.1:" + portA + "/");
            hosts.put("b", "http://127.0.0.1:" + portB + "/");
            api.init(context, hosts);
            api.create("a", CallbackService.class).callback("s1", "100", "1").execute();
            api.create("b", CallbackService.class).callback("s2", "200", "0").execute();
            // Parameters are sent in declaration order, so the recorded string is
            // sessionid=s1&tel=100&result=1.
            assertEquals(Collections.singletonList("sessionid=s1&tel=100&result=1"), a.callbacks());
            assertEquals(Collections.singletonList("sessionid=s2&tel=200&result=0"), b.callbacks());
        } finally {
            a.stop();
            b.stop();
        }
    }

    @Test
    public void oneBaseUrl_tokenHeaderOnlyWhenEnabled() throws Exception {
        TokenServer server = new TokenServer();
        try {
            api.init(context, server.url());
            api.mCacheUtil.saveToken("tok-2");
            // With a single base URL, create takes that URL itself as the key.
            TokenServer.Service service = api.create(server.url(), TokenServer.Service.class);
            api.setUseToken(false);
            service.echo().execute();
            api.setUseToken(true);
            service.echo().execute();
            // The first request carried no token header, which TokenServer records as "", and the
            // second carried tok-2.
            assertEquals(Arrays.asList("", "tok-2"), server.tokens);
        } finally {
            // Turned off again so that later tests on the singleton start without the token.
            api.setUseToken(false);
            server.stop();
        }
    }

    @Test
    public void offline_getIsAnsweredFromCache() throws Exception {
        TokenServer server = new TokenServer();
        try {
            api.init(context, server.url());
            TokenServer.Service service = api.create(server.url(), TokenServer.Service.class);
            // The first request reaches the server, which answers "hit 1".
            assertEquals("hit 1", service.cached().execute().body().string());
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, the same "hit 1" comes back while the server still counts
            // one request, so the second answer came from the cache.
            shadowOf(cm).setActiveNetworkInfo(null);
            assertEquals("hit 1", service.cached().execute().body().string());
            assertEquals(1, server.tokens.size());
        } finally {
            server.stop();
        }
    }
}
