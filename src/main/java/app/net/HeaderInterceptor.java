/*
 * Rewrites each outgoing request to carry User-Agent, token and appid headers from the values
 * given at construction, then passes it down the chain.
 */
package app.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class HeaderInterceptor implements Interceptor {
    final String token;
    final String appId;
    final String userAgent;

    HeaderInterceptor(HeaderClient headerClient, String userAgent, String token, String appId) {
        this.userAgent = userAgent;
        this.token = token;
        this.appId = appId;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder newBuilder = chain.request().newBuilder();
        // header() replaces any existing value of the same name instead of adding a second one.
        newBuilder.header("User-Agent", userAgent);
        newBuilder.header("token", token);
        newBuilder.header("appid", appId);
        return chain.proceed(newBuilder.build());
    }
}
