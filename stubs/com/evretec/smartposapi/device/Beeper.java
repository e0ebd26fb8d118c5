// Stand-in for the evretec terminal SDK's Beeper: keeps each beep asked for ({frequency,
// repeats, beepMs, stopMs}), readable by a run with getBeeps(); isBeeping() until the beeps have
// run their time or stopBeep().
package com.evretec.smartposapi.device;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class Beeper {

    private static Beeper self;

    private final List<long[]> beeps = new ArrayList<long[]>();
    private long endTime;

    public static synchronized Beeper getInstance() {
        if (self == null) {
            self = new Beeper();
        }
        return self;
    }

    public synchronized void startBeep(Context context, int frequency, int repeats, long beepMs, long stopMs) {
        beeps.add(new long[]{frequency, repeats, beepMs, stopMs});
        endTime = SystemClock.uptimeMillis() + repeats * (beepMs + stopMs);
    }

    public synchronized void stopBeep() {
        endTime = SystemClock.uptimeMillis();
    }

    /** For a run. */
    public synchronized boolean isBeeping() {
        return SystemClock.uptimeMillis() < endTime;
    }

    /** For a run. */
    public synchronized List<long[]> getBeeps() {
        return new ArrayList<long[]>(beeps);
    }
}
