/*
 * Builds one shared OkHttp client from the default provider's configuration. The client retries on
 * connection failure, adds User-Agent, token and appid headers to each request, and resolves hosts
 * through StaticFallbackDns.
 */
package app.net;

import okhttp3.OkHttpClient;

public class HeaderClient {
    private static volatile HeaderClient instance;
    private OkHttpClient client;

    private HeaderClient(String token, String appId, String userAgent) {
        OkHttpClient.Builder builder = OkHttpProvider.getDefault().newBuilder();
        builder.retryOnConnectionFailure(true);
        builder.addInterceptor(new HeaderInterceptor(this, userAgent, token, appId));
        builder.dns(new StaticFallbackDns());
        this.client = builder.build();
    }

    public static HeaderClient getInstance(String token, String appId, String userAgent) {
        // Only the first call's arguments take effect; once the instance exists, later arguments
        // are ignored.
        if (instance == null) {
            instance = new HeaderClient(token, appId, userAgent);
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return this.client;
    }
}
