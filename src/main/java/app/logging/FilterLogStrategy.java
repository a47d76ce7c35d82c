/*
 * Writes a log line to Android's log only when its priority reaches minLevel: with 5 (WARN), a
 * DEBUG line at 3 is dropped.
 */
package app.logging;

import android.util.Log;

import com.orhanobut.logger.LogStrategy;

public class FilterLogStrategy implements LogStrategy {

    private int minLevel;

    public FilterLogStrategy(int minLevel) {
        this.minLevel = minLevel;
    }

    @Override
    public void log(int priority, String tag, String message) {
        // A null message throws, and a null tag gets the default tag.
        if (message == null)
            throw new NullPointerException();
        if (tag == null)
            tag = "GALVILOR";
        if (priority >= minLevel) {
            Log.println(priority, tag, message);
        }
    }
}
