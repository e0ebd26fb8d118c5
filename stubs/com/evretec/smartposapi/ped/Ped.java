// Stand-in for the evretec terminal SDK's Ped (touch-screen PIN pad). takeoverTouchScreen sets
// the allowed PIN lengths and the timeout; touchScreenPinpad gives the number keys a shuffled
// digit each. A run types a PIN with Ped.getInstance().enterPin("1234"); the running
// TouchPinAsynTask answers it to its OperationPinListener.
package com.evretec.smartposapi.ped;

import com.evretec.exception.SDKException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Ped {

    private static Ped self;

    private final LinkedBlockingQueue<String> pins = new LinkedBlockingQueue<String>();
    private int[] pinLengths = new int[0];
    private int timeoutSec;
    private boolean takenOver;

    public static synchronized Ped getInstance() {
        if (self == null) {
            self = new Ped();
        }
        return self;
    }

    /** lengths is the text "4|6|12" of the allowed PIN lengths. */
    public synchronized boolean takeoverTouchScreen(byte[] lengths, int timeoutSec, byte mode) throws SDKException {
        String[] parts = new String(lengths).split("\\|");
        int[] allowed = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                allowed[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw new SDKException("Bad PIN lengths: " + new String(lengths));
        }
        pinLengths = allowed;
        this.timeoutSec = timeoutSec;
        pins.clear();
        takenOver = true;
        return true;
    }

    /**
     * coords holds keyNum entries "tag|Z|x1|y1|x2|y2" joined by "-". The reply is the same list
     * with each number key ("N") given its digit in place of "Z".
     */
    public byte[] touchScreenPinpad(byte mode, int keyNum, byte[] coords) throws SDKException {
        String[] keys = new String(coords).split("-");
        if (keys.length != keyNum) {
            throw new SDKException("Expected " + keyNum + " keys, got " + keys.length);
        }
        List<Integer> digits = new ArrayList<Integer>();
        for (int d = 0; d < 10; d++) {
            digits.add(d);
        }
        Collections.shuffle(digits);
        StringBuilder reply = new StringBuilder();
        int next = 0;
        for (String key : keys) {
            String[] fields = key.split("\\|");
            if ("N".equals(fields[0])) {
                if (next == digits.size()) {
                    throw new SDKException("More than ten number keys");
                }
                fields[1] = String.valueOf(digits.get(next++));
            }
            reply.append(String.join("|", fields)).append('-');
        }
        return reply.toString().getBytes();
    }

    public synchronized void releaseTouchScreen() throws SDKException {
        takenOver = false;
    }

    /** For a run: the PIN typed on the pad. False when the pad is not taken over. */
    public synchronized boolean enterPin(String pin) {
        return takenOver && pins.offer(pin);
    }

    /** The next PIN typed, or null when none comes within the timeout. */
    String waitPin() throws InterruptedException {
        return pins.poll(timeoutSec, TimeUnit.SECONDS);
    }

    synchronized boolean isPinLengthAllowed(int length) {
        for (int allowed : pinLengths) {
            if (allowed == length) {
                return true;
            }
        }
        return false;
    }
}
