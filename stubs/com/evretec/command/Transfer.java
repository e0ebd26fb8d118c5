// Stand-in for the evretec terminal SDK's Transfer: the serial link to the K21 processor. Writes
// need a connected link and a powered K21; a run reads what was written with takeWritten().
package com.evretec.command;

import com.evretec.k21gpio.K21GpioController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Transfer {

    public static final int NORMAL_BAUDRATE = 115200;

    private static Transfer self;

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private int baudRate = NORMAL_BAUDRATE;
    private boolean connected;

    public static synchronized Transfer getInstance() {
        if (self == null) {
            self = new Transfer();
        }
        return self;
    }

    public synchronized void setNormalBaudrateModel() {
        baudRate = NORMAL_BAUDRATE;
    }

    public synchronized void connect(int baudRate) {
        this.baudRate = baudRate;
        connected = true;
    }

    public synchronized void write(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IOException("K21 link is not connected");
        }
        written.write(data, 0, data.length);
    }

    public synchronized boolean isConnected() {
        return connected && K21GpioController.isPowered();
    }

    public synchronized int getBaudRate() {
        return baudRate;
    }

    /** For a run: the bytes written since the last call. */
    public synchronized byte[] takeWritten() {
        byte[] out = written.toByteArray();
        written.reset();
        return out;
    }
}
