// Stand-in for the evretec terminal SDK's Beeper: keeps each beep asked for ({frequency,
// repeats, beepMs, stopMs}), readable by a run with getBeeps(); no sound is made.
package com.evretec.smartposapi.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Beeper {

    private static Beeper self;

    private final List<long[]> beeps = new ArrayList<long[]>();

    public static synchronized Beeper getInstance() {
        if (self == null) {
            self = new Beeper();
        }
        return self;
    }

    public synchronized void startBeep(Context context, int frequency, int repeats, long beepMs, long stopMs) {
        beeps.add(new long[]{frequency, repeats, beepMs, stopMs});
    }

    public synchronized void stopBeep() {
    }

    /** For a run. */
    public synchronized List<long[]> getBeeps() {
        return new ArrayList<long[]>(beeps);
    }
}
