/*
 * Installs a Logger adapter. In debug mode it is a pretty formatter that shows thread info and
 * five stack frames and filters out lines below logLevel. Otherwise it is a ConfigLogAdapter built
 * from this config.
 */
package app.logging;

import android.content.Context;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class LogConfig {

    private boolean debug;
    int logLevel;

    public LogConfig(boolean debug, int logLevel) {
        this.debug = debug;
        this.logLevel = logLevel;
    }

    /**
     * Each call adds one more adapter to Logger.
     */
    public void install(Context context) {
        if (debug) {
            PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(true)
                    .methodCount(5)
                    .methodOffset(5)
                    .logStrategy(new FilterLogStrategy(logLevel))
                    .tag("GALVILOR")
                    .build();
            Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));
        } else {
            Logger.addLogAdapter(new ConfigLogAdapter(this));
        }
    }
}
