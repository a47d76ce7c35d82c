/*
 * Logger adapter that passes a message on only when its priority is at least LogConfig's logLevel.
 * It prints the message through android.util.Log and puts in a fixed tag when the caller gives
 * none.
 */
package app.logging;

import android.util.Log;

import com.orhanobut.logger.LogAdapter;

/**
 * Release-mode adapter: plain android.util.Log lines at or above the configured level.
 */
public class ConfigLogAdapter implements LogAdapter {

    private final LogConfig config;

    public ConfigLogAdapter(LogConfig config) {
        this.config = config;
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        return priority >= config.logLevel;
    }

    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag == null ? "GALVILOR" : tag, message);
    }
}
