/*
 * Robolectric tests that drive the terminal classes through their public calls. One test lays out
 * a touch PIN pad, checks that its key map holds each digit once, and simulates a typed PIN that
 * reaches the listener. The other sets and reads the serial number, reads the battery and security
 * state, beeps, and downloads a small file.
 */
package com.evretec.smartposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evretec.SoSDKManager;
import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.command.Transfer;
import com.evretec.smartposapi.device.Beeper;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.smartposapi.ped.PedTouchPin;
import com.evretec.smartposapi.terminal.OnUpdateCallback;
import com.evretec.smartposapi.terminal.TerminalManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import dcs.mPOS.Run;

/** Examples of the terminal classes on the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {

    @Test
    public void touchPinPadShufflesItsDigitsAndTakesThePinTyped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("SoSDKService", new SoSDKManager());
        PedTouchPin pad = PedTouchPin.getInstance(app);

        // 15 buttons of a 4-wide grid, each startX, startY, endX, endY as big-endian shorts
        byte[] layout = new byte[120];
        // There are 60 shorts for 15 buttons; i % 4 picks startX, startY, endX or endY. X is the
        // column (button % 4) and Y is the row (button / 4), each times 100, with 90 added for the
        // end corner. For example, button 5 gets i = 20..23, giving 100, 100, 190, 190.
        for (int i = 0; i < 60; i++) {
            int button = i / 4;
            int value = (i % 2 == 0 ? button % 4 : button / 4) * 100 + (i % 4 >= 2 ? 90 : 0);
            // The high byte is written first, then the low byte, so 190 becomes 0x00, 0xBE.
            layout[2 * i] = (byte) (value >> 8);
            layout[2 * i + 1] = (byte) value;
        }
        byte[] keys = pad.setPinPadLayout(layout);
        // Digits sit in groups of three at offsets 0, 4 and 8, plus one at 12. The test checks
        // only that they form a permutation of 0–9, not a particular order.
        String digits = new String(keys, 0, 3) + new String(keys, 4, 3) + new String(keys, 8, 3) + (char) keys[12];
        char[] sorted = digits.toCharArray();
        Arrays.sort(sorted);
        assertEquals("0123456789", new String(sorted));
        assertEquals(";;;", "" + (char) keys[3] + (char) keys[7] + (char) keys[11]);

        // A one-element array lets the anonymous listener hand its result back to the test thread.
        String[] pin = new String[1];
        pad.startPinInput(1, "6222000011112222", new byte[] {6, 4}, new OperationPinListener() {
            public void onConfirm(byte[] p) { pin[0] = new String(p); }
            public void onCancel() { pin[0] = "cancel"; }
            public void onError(int code) { pin[0] = "error " + code; }
        });
        // The listener is not called synchronously, so the test polls until pin[0] is set.
        assertTrue(Ped.getInstance().enterPin("2580"));
        Run.until(() -> pin[0] != null);
        assertEquals("2580", pin[0]);
    }

    @Test
    public void terminalKeepsItsSerialReadsItsStateBeepsAndTakesAFile() throws Exception {
        TerminalManager terminal = TerminalManager.getInstance();
        assertTrue(terminal.setProductCmd(TerminalManager.PRODUCT_SN, "WT0001"));
        assertEquals("WT0001", terminal.getSN());
        assertTrue(terminal.lithiumBatteryVoltage().matches("\\d+")); // millivolts, not the serial
        assertTrue(terminal.buttonBatteryVoltage().matches("\\d+"));
        assertEquals("No security attack", terminal.getSafeMode());

        terminal.beep(TerminalManager.BEEP_MODE_FAILURE);
        List<long[]> beeps = Beeper.getInstance().getBeeps();
        // getBeeps keeps a history, so the entry checked is the last one, the beep just made.
        assertArrayEquals(new long[] {2730, 3, 200, 200}, beeps.get(beeps.size() - 1));

        assertTrue(terminal.setBaudrate(115200));
        // This drains earlier writes, so the next takeWritten holds only the file download.
        Transfer.getInstance().takeWritten();
        boolean[] done = new boolean[1];
        terminal.downloadFile("logo.bmp", new ByteArrayInputStream(new byte[] {1, 2, 3}), new OnUpdateCallback() {
            public void onError(String code, String message) { }
            public void onProgress(int progress) { }
            public void onEndUpdate(boolean success) { done[0] = success; }
        });
        // The assertion comes with no wait, so onEndUpdate must have run before downloadFile
        // returned.
        assertTrue(done[0]);
        // The expected bytes are the file name, a newline, then the file content.
        assertArrayEquals(new byte[] {'l', 'o', 'g', 'o', '.', 'b', 'm', 'p', '\n', 1, 2, 3}, Transfer.getInstance().takeWritten());
    }
}
