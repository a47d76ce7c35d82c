/*
 * Verifies that the shared OkHttpClient from HeaderClient stamps token, appid and User-Agent
 * headers on every request. It also checks that a host name that cannot resolve is still sent to a
 * local address. A MockWebServer records both requests, and they are checked in order.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HeaderClientTest {

    @Test
    public void everyRequestCarriesTheCredentialsAndUnresolvedHostsUseTheFallbackAddress() throws Exception {
        MockWebServer http = new MockWebServer();
        http.enqueue(new MockResponse());
        http.enqueue(new MockResponse());
        http.start();
        OkHttpClient client = HeaderClient.getInstance("t0k", "app-1", "player/1.0").getClient();

        // The caller sets token to "mine", yet the server sees "t0k" from getInstance, so the
        // client's value replaces it.
        client.newCall(new Request.Builder().url(http.url("/a")).header("token", "mine").build()).execute().close();
        // 127.0.0.1 in tests (app.net.fallbackAddress), so the unresolved name reaches the server.
        client.newCall(new Request.Builder().url("http://no-such-host.invalid:" + http.getPort() + "/b").build())
                .execute().close();
        // takeRequest hands back requests in arrival order, so "/a" is checked before "/b".
        for (String path : new String[] {"/a", "/b"}) {
            RecordedRequest request = http.takeRequest();
            assertEquals(path, request.getPath());
            assertEquals("t0k", request.getHeader("token"));
            assertEquals("app-1", request.getHeader("appid"));
            assertEquals("player/1.0", request.getHeader("User-Agent"));
        }
        http.shutdown();
    }
}
