/*
 * Keeps one process-wide playback budget in milliseconds. Segment loads extend it, and it counts
 * down from markStart. remainingSeconds subtracts the time elapsed since markStart from the
 * budget. For example, setSeconds(10), then markStart, then 4 s later gives 6.0. Before markStart,
 * nothing is subtracted.
 */
package app.net;

public class CountdownTimer {
    private long endTime;
    private long startTime;
    private static volatile CountdownTimer instance;

    private CountdownTimer() {
    }

    public static CountdownTimer getInstance() {
        if (instance == null) {
            synchronized (CountdownTimer.class) {
                if (instance == null) {
                    instance = new CountdownTimer();
                }
            }
        }
        return instance;
    }

    public float remainingSeconds() {
        long localEndTime = this.endTime;
        long currentTime = System.currentTimeMillis();
        long localStartTime = this.startTime;
        long playerMillis = 0L;
        if (localStartTime != 0L) {
            playerMillis = currentTime - localStartTime;
        }
        return (float) ((localEndTime - playerMillis) / 1000.0);
    }

    public void markStart() {
        this.startTime = System.currentTimeMillis();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setSeconds(float seconds) {
        // Negative input is clamped to 0.
        this.endTime = seconds < 0 ? 0 : (long) (seconds * 1000);
    }

    public void addSeconds(float seconds) {
        this.endTime += seconds * 1000;
    }

}
