// Stand-in for the Casio CAIOS framework's SerialCom (serial port). All handles share one port:
// a run feeds the bytes the device sends with SerialCom.feed(bytes) and reads back what the app
// wrote with SerialCom.takeWritten().
package jp.co.casio.caios.framework.device;

import java.io.ByteArrayOutputStream;

public class SerialCom {

    private static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private static byte[] incoming = new byte[0];

    private boolean open;
    private final int[] settings = new int[5];

    public int open(int port, int mode, String host) {
        open = true;
        return 0;
    }

    public boolean connectCom(int baudRate, int dataBits, int parity, int stopBits, int flowControl) {
        if (!open) {
            return false;
        }
        settings[0] = baudRate;
        settings[1] = dataBits;
        settings[2] = parity;
        settings[3] = stopBits;
        return true;
    }

    public int setControl(int lines) {
        settings[4] = lines;
        return open ? 0 : -1;
    }

    public int writeData(byte[] data, int length) {
        if (!open) {
            return -1;
        }
        synchronized (SerialCom.class) {
            written.write(data, 0, length);
        }
        return length;
    }

    /** Copies the bytes received so far into buf; 0 when none are waiting. */
    public int readData(byte[] buf) {
        if (!open) {
            return -1;
        }
        synchronized (SerialCom.class) {
            int n = Math.min(buf.length, incoming.length);
            System.arraycopy(incoming, 0, buf, 0, n);
            byte[] rest = new byte[incoming.length - n];
            System.arraycopy(incoming, n, rest, 0, rest.length);
            incoming = rest;
            return n;
        }
    }

    public int close() {
        open = false;
        return 0;
    }

    /** Fills status with the open flag, then baud code, data bits, parity, stop bits and control lines. */
    public int getStatus(byte[] status) {
        status[0] = (byte) (open ? 1 : 0);
        for (int i = 0; i < settings.length && i + 1 < status.length; i++) {
            status[i + 1] = (byte) settings[i];
        }
        return open ? 0 : -1;
    }

    /** For a run: bytes the device sends to the app. */
    public static synchronized void feed(byte[] data) {
        byte[] joined = new byte[incoming.length + data.length];
        System.arraycopy(incoming, 0, joined, 0, incoming.length);
        System.arraycopy(data, 0, joined, incoming.length, data.length);
        incoming = joined;
    }

    /** For a run: the bytes the app wrote since the last call. */
    public static synchronized byte[] takeWritten() {
        byte[] out = written.toByteArray();
        written.reset();
        return out;
    }
}
