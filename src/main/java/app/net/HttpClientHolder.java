/*
 * Holds one shared OkHttp client derived from the default provider, optionally with a custom read
 * timeout. create must run before getInstance, which returns null until then. Only the first
 * create's timeout is used.
 */
package app.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientHolder {
    private static volatile HttpClientHolder instance;
    private OkHttpClient client;

    private HttpClientHolder(int readTimeout) {
        OkHttpClient.Builder builder = OkHttpProvider.getDefault().newBuilder();
        // A zero or negative value keeps the read timeout inherited from the default client.
        if (readTimeout > 0) {
            builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }
        builder.retryOnConnectionFailure(true);
        this.client = builder.build();
    }

    public static HttpClientHolder getInstance() {
        return instance;
    }

    public static HttpClientHolder create(int readTimeout) {
        if (instance == null) {
            instance = new HttpClientHolder(readTimeout);
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return this.client;
    }
}
