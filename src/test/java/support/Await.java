/*
 * Polls a condition every 10 ms and fails the test with the given label once 10 s pass.
 */
package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for work on other threads, running the main looper's due tasks meanwhile.
 */
public final class Await {

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Runs main-looper tasks that are due, since callbacks posted there would otherwise
            // never run while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs tasks posted by the change that satisfied the condition, so callers
        // see them done.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
