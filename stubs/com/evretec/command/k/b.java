// Stand-in for the evretec terminal SDK class kept under its own name com.evretec.command.k.b
// (terminal commands, called by TerminalManager). It keeps the values the terminal is set to
// (product values, hardware parameters, client version, clock, start-up flags, indicator lights),
// reads its two batteries' voltages and its safe-mode state, echoes, beeps through Beeper and
// sends files over Transfer. Commands that need the K21's keys or firmware throw SDKException.
package com.evretec.command.k;

import com.evretec.command.Transfer;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.device.Beeper;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.OnUpdateCallback;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class b {

    private static b self;

    private final Map<Byte, String> productValues = new HashMap<Byte, String>();
    /** Millivolts of the button cell (0) and of the lithium battery (1). */
    private final String[] batteryMillivolts = {"3000", "3700"};
    /** 0: no security attack. */
    private int safeMode = 0;
    private final Map<Byte, Byte> lights = new HashMap<Byte, Byte>();
    private final Map<String, Integer> startFlags = new HashMap<String, Integer>();
    private byte[] hardwareInfo;
    private Byte clientVersion;
    private long clockOffsetMs;
    private final SimpleDateFormat clockFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    public static synchronized b a() {
        if (self == null) {
            self = new b();
        }
        return self;
    }

    private static SDKException unavailable() {
        return new SDKException("Not available on the stand-in terminal");
    }

    /** The voltage of battery 0 (button cell) or 1 (lithium), in millivolts. */
    public String a(int battery) throws SDKException {
        if (battery < 0 || battery >= batteryMillivolts.length) {
            throw new SDKException("No battery " + battery);
        }
        return batteryMillivolts[battery];
    }

    public synchronized String a(byte cmd) throws SDKException {
        String value = productValues.get(cmd);
        if (value == null) {
            throw new SDKException("No value for " + cmd);
        }
        return value;
    }

    public synchronized boolean a(byte cmd, String value) throws SDKException {
        productValues.put(cmd, value);
        return true;
    }

    public synchronized byte[] a_6() throws SDKException {
        if (hardwareInfo == null) {
            throw new SDKException("No hardware parameters");
        }
        return hardwareInfo.clone();
    }

    public synchronized boolean a(byte[] para) throws SDKException {
        hardwareInfo = para.clone();
        return true;
    }

    public void a(int repeats, int frequency, int beepMs, int stopMs) throws SDKException {
        Beeper.getInstance().startBeep(null, frequency, repeats, beepMs, stopMs);
    }

    public synchronized boolean a(byte color, byte operation) throws SDKException {
        lights.put(color, operation);
        return true;
    }

    public DeviceInfo a_4() throws SDKException {
        return new DeviceInfo();
    }

    public void b(InputStream input, OnUpdateCallback callback) {
        send(null, input, callback);
    }

    public void a(String fileName, InputStream input, OnUpdateCallback callback) {
        send(fileName, input, callback);
    }

    /** Writes the name line (if any) and the stream to the K21 link, reporting the bytes sent. */
    private void send(String fileName, InputStream input, OnUpdateCallback callback) {
        byte[] chunk = new byte[1024];
        int sent = 0;
        try {
            if (fileName != null) {
                Transfer.getInstance().write((fileName + "\n").getBytes());
            }
            for (int n; (n = input.read(chunk)) > 0; ) {
                Transfer.getInstance().write(Arrays.copyOf(chunk, n));
                sent += n;
                callback.onProgress(sent);
            }
        } catch (IOException e) {
            callback.onError("IO", e.getMessage());
            return;
        }
        callback.onEndUpdate(true);
    }

    public int c() throws SDKException {
        throw unavailable();
    }

    /** Restarts the K21 by switching its power off and on. */
    public boolean b() throws SDKException {
        K21GpioController gpio = new K21GpioController();
        gpio.K21PowerOff();
        gpio.K21PowerOn();
        return true;
    }

    public void a_8() throws SDKException {
        throw unavailable();
    }

    public String a_9() throws SDKException {
        throw unavailable();
    }

    public String a(String pwd) throws SDKException {
        throw unavailable();
    }

    public String a_10(byte[] data) throws SDKException {
        throw unavailable();
    }

    public byte[] a_11(byte[] data) throws SDKException {
        throw unavailable();
    }

    public Map<String, byte[]> a(String type, String pwd) throws SDKException, IOException {
        throw unavailable();
    }

    public String a(byte[] content, byte[] checkId) throws SDKException, IOException {
        throw unavailable();
    }

    public String a(byte[] content, byte[] checkId, byte model) throws SDKException, IOException {
        throw unavailable();
    }

    public byte[] b(byte[] data) throws SDKException, IOException {
        throw unavailable();
    }

    public boolean c_3() throws SDKException {
        throw unavailable();
    }

    public synchronized boolean a_12(int tag) throws SDKException {
        startFlags.put("checkself", tag);
        return true;
    }

    public synchronized boolean b(int tag) throws SDKException {
        startFlags.put("app", tag);
        return true;
    }

    public boolean d() throws SDKException {
        throw unavailable();
    }

    public synchronized int d_3() throws SDKException {
        return safeMode;
    }

    public synchronized byte a_13() throws SDKException {
        if (clientVersion == null) {
            throw new SDKException("No client version");
        }
        return clientVersion;
    }

    public synchronized boolean a_14(byte version) throws SDKException {
        clientVersion = version;
        return true;
    }

    /** systemTime as yyyyMMddHHmmss. */
    public synchronized boolean a_15(String systemTime) throws SDKException {
        try {
            clockOffsetMs = clockFormat.parse(systemTime).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    public synchronized String b_5() throws SDKException {
        return clockFormat.format(new Date(System.currentTimeMillis() + clockOffsetMs));
    }

    public String c_4() throws SDKException {
        throw unavailable();
    }

    public byte b_6() throws SDKException {
        throw unavailable();
    }

    public boolean d(int baudRate) throws SDKException {
        Transfer.getInstance().connect(baudRate);
        return true;
    }

    public byte[] c(byte[] data) throws SDKException {
        return data.clone();
    }

    /** Echoes length bytes counting up from 0. */
    public byte[] a_16(byte length) throws SDKException {
        byte[] data = new byte[length & 0xFF];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }
}
