/*
 * Downloads segment bytes over HTTP with the shared OkHttp client, either asynchronously through
 * LoadCallback or blocking on the caller's thread. Both paths build a GET request for the segment
 * URL, append the caller's headers, and reset the static retryCount that LoadCallback also reads.
 * A successful response updates Segment's shared default content type and adds the segment's
 * duration to the global countdown timer.
 */
package com.galvilor.core.segment;

import app.net.CountdownTimer;
import app.net.HttpClientHolder;

import com.orhanobut.logger.Logger;

import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpLoader {
    
    /**
     * Shared by every load and every LoadCallback; each call to load or loadSegment resets it to
     * 0.
     */
    static volatile int retryCount = 0;

    /**
     * Cancels every queued and running call on the shared client, not only segment loads;
     * LoadCallback stays silent for cancelled calls.
     */
    public static void cancelAll() {
        Logger.w("cancelAllRequests");
        HttpClientHolder.getInstance().getClient().dispatcher().cancelAll();
    }

    public static void load(final Segment segment, Map<String, String> headers, LoadListener listener) {
        OkHttpClient okHttpClient = HttpClientHolder.getInstance().getClient();
        Logger.d("httploader load segment url: " + segment.getUrlString());
        Call call = okHttpClient.newCall(addHeaders(new Request.Builder()
                .url(segment.getUrlString())
                .removeHeader("User-Agent")
                .cacheControl(new CacheControl.Builder().noStore().build())
                .method("GET", null), headers).build());
        retryCount = 0;
        call.enqueue(new LoadCallback(okHttpClient, listener, segment));
    }

    public static Segment loadSegment(final Segment segment, Map<String, String> headers) {
        OkHttpClient okHttpClient = HttpClientHolder.getInstance().getClient();
        Logger.d("httploader load segment url: " + segment.getUrlString());
        Request.Builder builder = addHeaders(new Request.Builder()
                .url(segment.getUrlString())
                .removeHeader("User-Agent")
                .method("GET", null), headers);
        retryCount = 0;
        // With a limit of 1 the loop makes a single attempt; after a non-2xx status or an
        // exception the segment comes back without a buffer.
        int MAX_RETRY_COUNT = 1;
        while (retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            Call call = okHttpClient.newCall(builder.build());
            try {
                Response response = call.execute();
                if (!response.isSuccessful()) {
                    response.close();
                    Logger.w("HttpLoader loadSegment response code " + response.code());
                    continue;
                }
                String mimeType = response.header("content-type", Segment.getDefaultContentType());
                Segment.setDefaultContentType(mimeType);
                byte[] data = response.body().bytes();
                response.close();
                Logger.d("ts request response " + data.length);
                CountdownTimer.getInstance().addSeconds(segment.getDuration());
                // 成功更新segment
                segment.setBuffer(data);
                break;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w("HttpLoader loadSegment failed, retry " + retryCount);
            }
        }
        return segment;
    }

    /**
     * A null map adds nothing; addHeader appends rather than replaces existing values.
     */
    private static Request.Builder addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder = builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return builder;
    }

}
