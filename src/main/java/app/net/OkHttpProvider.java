package app.net;

import okhttp3.OkHttpClient;

/**
 * The one default client; the others derive from it and share its pool and dispatcher threads.
 */
public class OkHttpProvider {
    private static final OkHttpClient DEFAULT = new OkHttpClient();

    /**
     * Every caller gets this same instance, never a new client.
     */
    public static OkHttpClient getDefault() {
        return DEFAULT;
    }
}
