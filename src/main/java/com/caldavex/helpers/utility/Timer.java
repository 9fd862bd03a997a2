package com.caldavex.helpers.utility;

import java.util.concurrent.TimeUnit;

public class Timer {
    /**
     * Get elapsed time.
     * @return Elapsed time in nanoseconds.
     */
    public long getElapsedNanoseconds() {
        // nanoTime only has meaning as a difference between two readings. The start is fixed when
        // the object is built, so make a new Timer to restart.
        return System.nanoTime() - mStartTime;
    }

    /**
     * Get elapsed time.
     * @return Elapsed time in milliseconds.
     */
    public long getElapsedMilliseconds() {
        // convert truncates. For example, 1,999,999 ns gives 1 ms and 1.9 s gives 1 s.
        return TimeUnit.MILLISECONDS.convert( System.nanoTime() - mStartTime,
                TimeUnit.NANOSECONDS );
    }
    /**
     * Get elapsed time.
     * @return Elapsed time in seconds.
     */
    public long getElapsedSeconds() {
        return TimeUnit.SECONDS.convert( System.nanoTime() - mStartTime,
                TimeUnit.NANOSECONDS );
    }
    //*** Attributes
    private final long mStartTime;

    public Timer() {
        mStartTime = System.nanoTime();
    }
}
