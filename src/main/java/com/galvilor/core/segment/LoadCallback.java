/*
 * Handles the asynchronous result of one segment download started by HttpLoader.load and reports
 * it to the LoadListener. A successful body goes to onSuccess with its content type, while HTTP
 * and I/O errors go to onFailure with the segment's id. Re-sending the request depends on
 * HttpLoader's shared retryCount being negative. Cancelled calls never reach the listener.
 */
package com.galvilor.core.segment;

import app.net.CountdownTimer;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

final class LoadCallback implements Callback {

    /**
     * Kept so the same callback can re-enqueue a copy of the request on this client.
     */
    final OkHttpClient client;
    final LoadListener listener;
    final Segment segment;

    LoadCallback(OkHttpClient client, LoadListener listener, Segment segment) {
        this.client = client;
        this.listener = listener;
        this.segment = segment;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        // A cancelled call ends silently, as in onResponse; other errors reach the listener.
        if (call.isCanceled()) {
            return;
        } else {
            // Re-sends the original request with this callback only while the shared counter is
            // negative; otherwise the failure goes to the listener.
            if (HttpLoader.retryCount < 0) {
                HttpLoader.retryCount++;
                Logger.w("HttpLoader loadSegment failed, retry " + HttpLoader.retryCount);
                client.newCall(call.request()).enqueue(this);
            } else {
                listener.onFailure(segment.getSegId(),false);
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (!response.isSuccessful()) {
            response.close();
            Logger.w("ts request response code " + response.code() + " segId " + segment.getSegId());
            if (!call.isCanceled()) {
                listener.onFailure(segment.getSegId(), false);
            }
            return;
        }
        try {
            // Falls back to the current default when the header is absent, and storing it changes
            // the type that later Segment constructors copy.
            String mimeType = response.header("content-type", Segment.getDefaultContentType());
            Segment.setDefaultContentType(mimeType);
            byte[] data = response.body().bytes();
            Logger.d("ts request response " + data.length + " segId " + segment.getSegId());

            CountdownTimer.getInstance().addSeconds(segment.getDuration());
            response.close();
            if (!call.isCanceled()) {
                listener.onSuccess(data, mimeType);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (HttpLoader.retryCount < 0) {
                HttpLoader.retryCount++;
                Logger.w("HttpLoader loadSegment failed, retry " + HttpLoader.retryCount);
                client.newCall(call.request()).enqueue(this);
            } else {
                if (!call.isCanceled()) {
                    listener.onFailure(segment.getSegId(),false);
                }
            }
        }
    }
}
