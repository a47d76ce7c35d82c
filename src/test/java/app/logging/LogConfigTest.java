/*
 * Checks that installing a LogConfig registers a Logger adapter that drops messages below the
 * given Android log level. Depending on the boolean flag, the adapter writes either a multi-line
 * boxed entry or one plain line per message. Output is read back through Robolectric's ShadowLog
 * under one fixed tag, and the @After hook clears every adapter so each test starts with none.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.orhanobut.logger.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogConfigTest {

    @After
    public void removeAdapters() {
        // Logger is static, so an adapter left from one test would still be writing during the
        // next and double its lines.
        Logger.clearLogAdapters();
    }

    private static long logged(String text) {
        // Counts only entries whose message contains the text, so a boxed message counts once even
        // though its borders arrive as separate entries.
        return ShadowLog.getLogsForTag("GALVILOR").stream().filter(item -> item.msg.contains(text)).count();
    }

    @Test
    public void debugLogsPrettyAtOrAboveTheLevel() {
        // DEBUG is 3 and VERBOSE is 2, so the verbose line is dropped.
        new LogConfig(true, Log.DEBUG).install(RuntimeEnvironment.getApplication());
        Logger.v("verbose-line");
        Logger.d("debug-line");
        assertEquals(0, logged("verbose-line"));
        assertEquals(1, logged("debug-line"));
        // A pretty box: borders and thread info around the message.
        assertTrue(ShadowLog.getLogsForTag("GALVILOR").size() > 3);

        // Without clearing, the DEBUG adapter would still pass "second-info" and its count would
        // be 1, not 0.
        Logger.clearLogAdapters();
        // With WARN (5), INFO (4) is dropped and the warn line passes.
        new LogConfig(true, Log.WARN).install(RuntimeEnvironment.getApplication());
        Logger.i("second-info");
        Logger.w("warn-line");
        assertEquals(0, logged("second-info"));
        assertEquals(1, logged("warn-line"));
    }

    @Test
    public void releaseLogsPlainLinesAtOrAboveTheLevel() {
        new LogConfig(false, Log.DEBUG).install(RuntimeEnvironment.getApplication());
        Logger.v("verbose-line");
        Logger.d("debug-line");
        assertEquals(0, logged("verbose-line"));
        assertEquals(1, logged("debug-line"));
        // Exactly one entry for the debug line: the plain form adds no border or thread lines.
        assertEquals(1, ShadowLog.getLogsForTag("GALVILOR").size());
        // The entry keeps the priority of the Logger call that made it.
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("GALVILOR").get(0).type);
    }
}
