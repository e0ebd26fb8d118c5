// Stand-in for the ACS smart card library's Reader (CCID reader such as the ACR122U) over
// android.hardware.usb. control() sends a CCID PC_to_RDR_Escape message (0x6B, 10-byte header,
// then the command) with bulkTransfer on the bulk OUT endpoint and returns the data of the
// RDR_to_PC_Escape reply (0x83, 10-byte header, then the data) read from the bulk IN endpoint.
// A RDR_to_PC_NotifySlotChange message (0x50, then the slot state byte: bit 0 = card present)
// on the same endpoint reports a card to the OnStateChangeListener. Under Robolectric a run reads
// the commands with shadowOf(connection).getOutgoingDataStream() and answers through bulk IN
// transfers (the tests' ShadowUsbIn.present).
package com.acs.smartcard;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Reader {

    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;

    private static final int REPLY_TIMEOUT_MS = 5000;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private final UsbManager usbManager;
    private OnStateChangeListener listener;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    private volatile boolean opened;
    private int sequence;
    private int state = CARD_ABSENT;
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();

    public Reader(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void open(UsbDevice device) {
        // as the platform does, which Robolectric's UsbManager.openDevice does not check
        if (!usbManager.hasPermission(device)) {
            throw new SecurityException("User has not given permission to device " + device.getDeviceName());
        }
        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) {
            throw new IllegalArgumentException("Cannot open device " + device.getDeviceName());
        }
        UsbInterface intf = device.getInterface(0);
        UsbEndpoint in = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    outEndpoint = ep;
                }
            }
        }
        if (in == null || outEndpoint == null || !conn.claimInterface(intf, true)) {
            conn.close();
            throw new IllegalArgumentException("No CCID bulk endpoints on " + device.getDeviceName());
        }
        this.device = device;
        connection = conn;
        usbInterface = intf;
        inEndpoint = in;
        replies.clear();
        opened = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readMessages(conn);
            }
        }, "Reader-in");
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        opened = false;
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    public String getReaderName() {
        return device == null ? null : device.getProductName();
    }

    public int control(int slotNum, int controlCode, byte[] inBuffer, int inBufferLength,
                       byte[] outBuffer, int outBufferLength) {
        if (!opened) {
            throw new IllegalStateException("Reader is not opened");
        }
        byte[] message = new byte[10 + inBufferLength];
        message[0] = 0x6B;
        message[1] = (byte) inBufferLength;
        message[2] = (byte) (inBufferLength >> 8);
        message[3] = (byte) (inBufferLength >> 16);
        message[4] = (byte) (inBufferLength >> 24);
        message[5] = (byte) slotNum;
        message[6] = (byte) (sequence++);
        System.arraycopy(inBuffer, 0, message, 10, inBufferLength);
        replies.clear();
        if (connection.bulkTransfer(outEndpoint, message, message.length, REPLY_TIMEOUT_MS) < 0) {
            throw new IllegalStateException("Cannot send command to the reader");
        }
        byte[] reply;
        try {
            reply = replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException("Interrupted waiting for the reader");
        }
        if (reply == null) {
            throw new IllegalStateException("No response from the reader");
        }
        if ((reply[7] & 0xC0) != 0) {
            throw new IllegalStateException(String.format("Reader error %02X", reply[8]));
        }
        int length = Math.min(reply.length - 10, outBufferLength);
        System.arraycopy(reply, 10, outBuffer, 0, length);
        return length;
    }

    /** Reads CCID messages from the bulk IN endpoint until the reader closes. */
    private void readMessages(UsbDeviceConnection conn) {
        while (opened) {
            byte[] type = readBytes(conn, 1);
            if (type == null) {
                break;
            }
            if (type[0] == 0x50) {
                byte[] slotState = readBytes(conn, 1);
                if (slotState == null) {
                    break;
                }
                final int prev = state;
                final int curr = (slotState[0] & 0x01) != 0 ? CARD_PRESENT : CARD_ABSENT;
                state = curr;
                final OnStateChangeListener l = listener;
                if (l != null) {
                    // on its own thread, so the listener can send commands whose replies this thread reads
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            l.onStateChange(0, prev, curr);
                        }
                    }, "Reader-state").start();
                }
                continue;
            }
            byte[] header = readBytes(conn, 9);
            if (header == null) {
                break;
            }
            int length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16 | (header[3] & 0xFF) << 24;
            byte[] data = readBytes(conn, length);
            if (data == null) {
                break;
            }
            if (type[0] == (byte) 0x83) {
                byte[] reply = new byte[10 + length];
                reply[0] = type[0];
                System.arraycopy(header, 0, reply, 1, 9);
                System.arraycopy(data, 0, reply, 10, length);
                replies.offer(reply);
            }
        }
    }

    /** count bytes from the bulk IN endpoint, or null once the reader is closed. */
    private byte[] readBytes(UsbDeviceConnection conn, int count) {
        byte[] buffer = new byte[count];
        int got = 0;
        while (got < count) {
            if (!opened) {
                return null;
            }
            int n = conn.bulkTransfer(inEndpoint, buffer, got, count - got, 100);
            if (n > 0) {
                got += n;
            }
        }
        return buffer;
    }
}
